package org.ixdevio.portal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/** Base comun: lee los datos, renderiza el bitmap y lo pone en el RemoteViews. */
public abstract class PlannerWidgetBase extends AppWidgetProvider {

    /** "agenda" | "clases" | "semana" */
    protected abstract String tipo();

    /** Ruta del WebView a abrir al tocar el widget. */
    protected abstract String ruta();

    /** Si lleva el boton grande [+] (solo en la agenda). */
    protected boolean conMas() { return false; }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // El pintado va en un hilo aparte, y los widgets se reprograman a si
        // mismos para volver a actualizarse cada 15 min.
        BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            // refresco con limite de 10 min; si lo indica, se reprograman las notificaciones
            try { if (HartClases.refreshSiHaceFalta(context, 600_000)) PlannerNotifier.reschedule(context); }
            catch (Throwable ignored) {}
            for (int id : ids) paint(context, manager, id);
            programarSiguiente(context);
            pending.finish();
        }).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        // Runs on the calling thread, unlike onUpdate.
        paint(context, manager, id);
    }

    /** Tamaño del widget en dp (portrait usa width=min / height=max). */
    static int[] tamanoDp(Context ctx, Bundle options, int defW, int defH) {
        // Portrait uses the minimum width and maximum height; landscape uses the reverse. A value
        // of 0 means the option is missing, so the defaults apply.
        boolean portrait = ctx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        int w = options.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
                : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
        int h = options.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        return new int[]{ w > 0 ? w : defW, h > 0 ? h : defH };
    }

    /** Tema: preferencia "tema" de hart_ui o, en "auto", el modo del sistema. */
    static boolean oscuro(Context ctx) {
        String ut = ctx.getSharedPreferences("hart_ui", Context.MODE_PRIVATE).getString("tema", "auto");
        if (ut.equals("claro")) return false;
        if (ut.equals("oscuro")) return true;
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    void paint(Context context, AppWidgetManager manager, int id) {
        Bundle opts = manager.getAppWidgetOptions(id);
        // Density is capped at 2.4 to bound bitmap size. For example, the 250x180 dp default gives
        // 600x432 px, about 1 MB at 4 bytes per pixel.
        float d = Math.min(context.getResources().getDisplayMetrics().density, 2.4f);
        int[] dp = tamanoDp(context, opts, 250, 180);
        int wPx = Math.round(dp[0] * d), hPx = Math.round(dp[1] * d);

        PlannerData data = PlannerData.load(context);
        Bitmap bmp = PlannerRenderer.render(tipo(), data, wPx, hPx, d, oscuro(context));

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_planner);
        rv.setImageViewBitmap(R.id.img, bmp);
        rv.setOnClickPendingIntent(R.id.root, abrir(context, id, ruta()));
        rv.setViewVisibility(R.id.plus, conMas() ? View.VISIBLE : View.GONE);
        // Adding 5000 gives the [+] a request code distinct from the root's, so both
        // PendingIntents, which differ only in extras, can coexist.
        if (conMas()) rv.setOnClickPendingIntent(R.id.plus, abrir(context, id + 5000, ruta() + "/nuevo"));
        manager.updateAppWidget(id, rv);
    }

    static PendingIntent abrir(Context c, int req, String ruta) {
        Intent it = new Intent(c, MainActivity.class).putExtra("ruta", ruta)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, req, it, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static final Class<?>[] TODOS = {AgendaWidget.class, ClasesWidget.class, SemanaWidget.class};

    /** Repinta todos los widgets ya colocados (tras cambiar tema o datos). */
    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (Class<?> cls : TODOS) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, cls));
            if (ids.length > 0) {
                // Only classes with placed widgets get the broadcast, which reaches them through
                // onUpdate.
                context.sendBroadcast(new Intent(context, cls)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        }
    }

    /** Agenda el siguiente refresco de cada widget activo (alarma inexacta, ~15 min). */
    private static void programarSiguiente(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (Class<?> cls : TODOS) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, cls));
            if (ids.length == 0) continue;
            Intent it = new Intent(context, cls)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // Request codes are 900 plus the class name's length; for example, AgendaWidget gives
            // 911. Classes whose names have equal length still get separate PendingIntents because
            // the target component differs.
            PendingIntent pi = PendingIntent.getBroadcast(context,
                    cls.getSimpleName().length() + 900, it,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device. Reusing the same PendingIntent replaces the previously
            // set alarm instead of adding another.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 15 * 60 * 1000L, pi);
        }
    }
}
