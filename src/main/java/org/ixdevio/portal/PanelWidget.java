package org.ixdevio.portal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Widget con el panel principal del alumno. Se pinta como un bitmap
 * (PanelRenderer) y se adapta al tamaño del widget.
 */
public class PanelWidget extends AppWidgetProvider {

    private static SharedPreferences cache(Context c) {
        return c.getSharedPreferences("hart_panel", Context.MODE_PRIVATE);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // goAsync keeps the broadcast alive while the network fetch runs off the main thread. The
        // finally block always releases it, even if painting or scheduling throws.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                PanelModel m = fetch(ctx);
                for (int id : ids) paint(ctx, mgr, id, m);
                // Runs after painting and passes every placed panel widget, not only the ids of
                // this update, so the one shared alarm later updates them all.
                scheduleNext(ctx, mgr.getAppWidgetIds(new ComponentName(ctx, PanelWidget.class)), m);
            } finally { pr.finish(); }
        }).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle o) {
        // A resize repaints from the cache only, so no network call happens here.
        paint(ctx, mgr, id, cached(ctx));
    }

    @Override public void onDeleted(Context ctx, int[] ids) { }

    /** Trae el panel del servidor y lo guarda en caché; si falla, usa la caché local. */
    static PanelModel fetch(Context ctx) {
        Session s = Session.load(ctx);
        if (s == null)
            return PanelModel.msg("Hart Academy", "Abre la app e inicia sesión para ver tu panel.");
        try {
            PanelModel m = PanelData.load(s);
            // The token is stored next to the model so that cached() only reuses a model saved
            // under the current session.
            cache(ctx).edit().putString("token", s.token)
                .putString("model", m.toJson().toString()).apply();
            return m;
        } catch (HartApi.SesionVencida sv) {
            return PanelModel.msg("Hart Academy", "Tu sesión venció. Abre la app para volver a entrar.");
        } catch (Exception e) {
            PanelModel cachedm = cached(ctx);
            // A cache that holds only a message has no data worth showing, so a plain offline
            // notice replaces it. Real cached data is shown with the sinConexion flag set.
            if (!cachedm.mensaje.isEmpty())
                return PanelModel.msg("Hart Academy", "Sin conexión. Toca para abrir la app.");
            cachedm.sinConexion = true;
            return cachedm;
        }
    }

    static PanelModel cached(Context ctx) {
        Session s = Session.load(ctx);
        SharedPreferences sp = cache(ctx);
        if (s == null)
            return PanelModel.msg("Hart Academy", "Abre la app e inicia sesión para ver tu panel.");
        try {
            // A model saved under a different token (another login) is never shown.
            if (s.token.equals(sp.getString("token", ""))
                && sp.contains("model"))
                return PanelModel.fromJson(sp.getString("model", ""));
        } catch (Exception e) { /* caché corrupta → mensaje neutral */ }
        return PanelModel.msg("Hart Academy", "Cargando tu panel…");
    }

    static void paint(Context ctx, AppWidgetManager mgr, int id, PanelModel m) {
        Bundle opt = mgr.getAppWidgetOptions(id);
        float d = ctx.getResources().getDisplayMetrics().density;
        int[] tam = PlannerWidgetBase.tamanoDp(ctx, opt, 250, 110);
        int wDp = tam[0], hDp = tam[1];
        // Width under 180 dp gives small. Otherwise height under 200 dp gives medium, else large.
        // The 250×110 fallback size gives medium.
        String preset = wDp < 180 ? PanelRenderer.SMALL : hDp < 200 ? PanelRenderer.MEDIUM : PanelRenderer.LARGE;

        // Bitmap con la densidad limitada a 2.4
        // Capping density bounds the bitmap sent through RemoteViews. For example, 250×110 dp at
        // density 3.0 gives 600×264 px instead of 750×330.
        int wPx = Math.round(wDp * Math.min(d, 2.4f));
        int hPx = Math.round(hDp * Math.min(d, 2.4f));
        Bitmap bmp = PanelRenderer.render(m, preset, wPx, hPx, Math.min(d, 2.4f));

        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_panel);
        rv.setImageViewBitmap(R.id.img, bmp);
        // en el pequeño, tocar abre la próxima clase (Meet) si tiene enlace
        Intent tap = new Intent(ctx, MainActivity.class);
        // Only the small preset with a first class that has a Meet link opens the link. Every
        // other case opens the app.
        if (preset.equals(PanelRenderer.SMALL) && !m.clases.isEmpty() && !m.clases.get(0).meet.isEmpty())
            tap = new Intent(Intent.ACTION_VIEW, Uri.parse(m.clases.get(0).meet));
        // The widget id is the request code, so each widget keeps its own PendingIntent instead of
        // overwriting another's with FLAG_UPDATE_CURRENT.
        rv.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(ctx, id, tap,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        mgr.updateAppWidget(id, rv);
    }

    /** Próxima actualización: el cambio más cercano (inicio/fin de clase) o cada 10 min, nunca antes de 5 min. */
    private static void scheduleNext(Context ctx, int[] ids, PanelModel m) {
        long now = System.currentTimeMillis();
        // Example at 10:00. A class from 10:30 gives 10:05. A class at 14:00 gives min(10:10,
        // 13:00) = 10:10. A class in progress until 10:02 gives 10:03, which the floor below
        // raises to 10:05.
        long next = now + 10 * 60 * 1000L;
        long minimo = now + 5 * 60 * 1000L;
        if (!m.clases.isEmpty()) {
            PanelModel.Clase c = m.clases.get(0);
            if (c.inicio <= now) next = Math.min(next, c.fin + 60_000);        // en curso → fin+1m
            else if (c.inicio - now <= 60 * 60_000) next = minimo;             // falta menos de 1h → cada 5 min
            else next = Math.min(next, c.inicio - 60 * 60_000);                // despertar 1h antes
        }
        // No update is ever scheduled sooner than 5 minutes from now.
        next = Math.max(next, minimo);
        // A fixed request code with the same intent means each call replaces the single pending
        // alarm rather than adding another. RTC does not wake the device; the alarm fires when it
        // next wakes.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 77,
            new Intent(ctx, PanelWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
            .set(AlarmManager.RTC, next, pi);
    }

    /** Refresca todos los widgets del panel. */
    public static void refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PanelWidget.class));
        // With no widgets placed, no broadcast is sent.
        if (ids.length == 0) return;
        ctx.sendBroadcast(new Intent(ctx, PanelWidget.class)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }
}
