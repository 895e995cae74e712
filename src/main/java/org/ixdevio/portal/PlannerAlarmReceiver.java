/*
 * Handles planner alarm broadcasts in one of two modes. When the boolean extra "resched" is true,
 * it runs background work under goAsync: a guarded HartClases refresh, then
 * PlannerNotifier.reschedule, then a refresh of both widget families. Otherwise it turns the
 * extras "t", "b" and "r" into a notification that opens MainActivity, and refreshes the planner
 * widgets.
 */
package org.ixdevio.portal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * Muestra los avisos de la agenda. Con "resched" en cambio reprograma
 * los siguientes avisos y refresca los widgets.
 */
public class PlannerAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        if (intent.getBooleanExtra("resched", false)) {
            // goAsync keeps the broadcast alive while the thread does its work; pr.finish()
            // releases it once the last refresh is sent.
            final PendingResult pr = goAsync();
            new Thread(() -> {
                // Any Throwable from this refresh is swallowed, so rescheduling and both widget
                // refreshes still run when it fails.
                try { HartClases.refreshSiHaceFalta(ctx, 60_000L); } catch (Throwable ignored) { }
                PlannerNotifier.reschedule(ctx);
                PlannerWidgetBase.refreshAll(ctx);
                PanelWidget.refreshAll(ctx);
                pr.finish();
            }).start();
            return;
        }

        String titulo = intent.getStringExtra("t");
        String cuerpo = intent.getStringExtra("b");
        String ruta   = intent.getStringExtra("r");
        // A broadcast without a title shows nothing and refreshes nothing.
        if (titulo == null) return;

        PlannerNotifier.crearCanal(ctx);
        Intent open = new Intent(ctx, MainActivity.class)
            .putExtra("ruta", ruta != null ? ruta : "planner.html")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Masking current millis to 28 bits gives a non-negative int request code. Each
        // notification then gets its own PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite
        // the "ruta" extra of an earlier notification.
        PendingIntent pi = PendingIntent.getActivity(ctx,
            (int) (System.currentTimeMillis() & 0x0fffffffL), open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, PlannerNotifier.CANAL)
            .setSmallIcon(R.drawable.ic_stat_hart).setColor(0xFFCDA45E)
            .setContentTitle(titulo).setContentText(cuerpo)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setAutoCancel(true).setContentIntent(pi);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify((int) (System.currentTimeMillis() & 0x0fffffffL), nb.build());
        PlannerWidgetBase.refreshAll(ctx);
    }
}
