package org.ixdevio.portal;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import portalstub.PortalServer;

/** The host's part in tests and in RunApp: the page's localStorage, the launcher's widgets, and
 *  waiting for the app's own threads. */
class Host {
  static Context ctx() {
    return RuntimeEnvironment.getApplication();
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

  /** The picture the widget shows now, or null before its first paint. */
  static Bitmap imagen(int id) {
    android.view.View v = shadowOf(AppWidgetManager.getInstance(ctx())).getViewFor(id);
    if (v == null) return null;
    ImageView img = v.findViewById(R.id.img);
    return img.getDrawable() instanceof BitmapDrawable
        ? ((BitmapDrawable) img.getDrawable()).getBitmap() : null;
  }

  static PortalServer portal() {
    try {
      return new PortalServer();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
