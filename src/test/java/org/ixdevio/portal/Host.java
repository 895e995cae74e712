package org.ixdevio.portal;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import portalstub.PortalServer;

/** The host's part in tests and in RunApp: the page's localStorage, the launcher's widgets, and
 *  waiting for the app's own threads. */
class Host {
  static Context ctx() {
    return RuntimeEnvironment.getApplication();
  }

  /** Robolectric also hands an explicit broadcast to every receiver whose filter takes its action,
   *  so one widget provider's update would reach all four; Android hands it to the named
   *  component only. Re-registers the providers so that only their name reaches them. */
  static void soloPorNombre() {
    for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication())
        .getRegisteredReceivers())) {
      if (!(w.broadcastReceiver instanceof AppWidgetProvider)) continue;
      w.context.unregisterReceiver(w.broadcastReceiver);
      w.context.registerReceiver(w.broadcastReceiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }
  }

  /** Runs the main looper until cond holds (the app's work runs on its own threads too). */
  static void esperar(BooleanSupplier cond) {
    long hasta = System.currentTimeMillis() + 15000;
    while (true) {
      ShadowLooper.idleMainLooper();
      if (cond.getAsBoolean()) return;
      if (System.currentTimeMillis() > hasta) throw new AssertionError("no ocurrió a tiempo");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** A signed-in page: answers syncSession's localStorage read with the user's session. */
  static void responderSesion(WebView wv, JSONObject usuario, String api, String rev, String tema)
      throws Exception {
    responder(wv, new JSONArray().put(usuario.getString("token")).put(usuario.getString("role"))
        .put(usuario.getString("nombre")).put(api).put(rev).put(tema).toString());
  }

  /** Answers the last script the app evaluated with value (the string the script returns). */
  static void responder(WebView wv, String value) {
    shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(value));
  }

  /** Waits for the widget's first paint: a picture whose top row is drawn. */
  static void pintado(int id) {
    esperar(() -> imagen(id) != null && imagen(id).getPixel(imagen(id).getWidth() / 2, 2) != 0);
  }

  /** Places a widget of cls at widthDp × heightDp as a launcher does: binds an id and sends the
   *  provider its first update. */
  static int colocar(Class<?> cls, int widthDp, int heightDp) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(ctx());
    shadowOf(mgr).setAllowedToBindAppWidgets(true);
    int id = ids++;
    Bundle o = new Bundle();
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
    mgr.bindAppWidgetIdIfAllowed(id, new ComponentName(ctx(), cls), o);
    ctx().sendBroadcast(new Intent(ctx(), cls).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    return id;
  }

  private static int ids = 1;

  /** The picture the widget shows now, or null before its first paint. The app repaints from its
   *  own threads, and ImageView.setImageBitmap clears the drawable for a moment while it swaps the
   *  picture, so a missing drawable is read again shortly. */
  static Bitmap imagen(int id) {
    for (int vez = 0; vez < 20; vez++) {
      android.view.View v = shadowOf(AppWidgetManager.getInstance(ctx())).getViewFor(id);
      if (v == null) return null;
      android.graphics.drawable.Drawable d = ((ImageView) v.findViewById(R.id.img)).getDrawable();
      if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    return null;
  }

  /** A planner as the page keeps it in localStorage (hart_planner_v1): a daily 09:00 class, an
   *  exam in 3 days at 10:00, a task in 2 days and a reminder tomorrow. */
  static String planner() throws Exception {
    java.time.LocalDate hoy = java.time.LocalDate.now();
    return new JSONObject()
        .put("ajustes", new JSONObject().put("avisoClase", 10).put("paleta", "vivo"))
        .put("materias", new JSONArray().put(new JSONObject().put("id", "m1").put("nombre", "Química")
            .put("color", "#4a90e2")))
        .put("horario", new JSONArray().put(new JSONObject().put("id", "h1").put("materiaId", "m1")
            .put("ini", "09:00").put("fin", "10:00").put("aula", "Lab 2")
            .put("dias", new JSONArray("[0,1,2,3,4,5,6]"))))
        .put("tareas", new JSONArray()
            .put(new JSONObject().put("id", "t1").put("tipo", "examen").put("titulo", "Parcial 2")
                .put("materiaId", "m1").put("fecha", hoy.plusDays(3).toString()).put("hora", "10:00"))
            .put(new JSONObject().put("id", "t2").put("tipo", "tarea").put("titulo", "Reporte")
                .put("materiaId", "m1").put("fecha", hoy.plusDays(2).toString()).put("hora", ""))
            .put(new JSONObject().put("id", "t3").put("tipo", "recordatorio").put("titulo", "Llevar bata")
                .put("fecha", hoy.plusDays(1).toString()).put("hora", "07:30")))
        .toString();
  }

  /** Signs in as the stand-in's user of role, as syncSession stores it. */
  static void entrar(PortalServer portal, String role) throws Exception {
    JSONObject u = portal.usuarioDeRol(role);
    Session.save(ctx(), u.getString("token"), role, u.getString("nombre"), portal.api());
  }

  static boolean tieneColor(Bitmap b, int color) {
    for (int y = 0; y < b.getHeight(); y++)
      for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == color) return true;
    return false;
  }

  /** Taps the widget's view viewId as the launcher would and returns what it started. */
  static Intent tocar(int widgetId, int viewId) {
    shadowOf(AppWidgetManager.getInstance(ctx())).getViewFor(widgetId).findViewById(viewId).performClick();
    ShadowLooper.idleMainLooper();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  static PortalServer portal() {
    try {
      return new PortalServer();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
