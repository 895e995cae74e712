package org.ixdevio.portal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** Registra el token de push del teléfono con la sesión en el portal. */
public class PushRegistrar {

  /** estado ("ok" | "error"), detalle y cuando del último registro. */
  public static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("hart_push", Context.MODE_PRIVATE);
  }

  /** Con sesión: pide el token de push y lo manda al portal. */
  public static void register(Context ctx) {
    Session s = Session.load(ctx);
    if (s == null) return;
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
      if (t.isSuccessful()) send(ctx, s, t.getResult());
      else guardar(ctx, "error", String.valueOf(t.getException()));
    });
  }

  /** registerPushToken en un hilo aparte. HartApi pone "token" con el de la sesión, así que el de
   *  push va en "pushToken". */
  public static void send(Context ctx, Session s, String token) {
    new Thread(() -> {
      try {
        JSONObject r = HartApi.call(s, "registerPushToken",
            new JSONObject().put("pushToken", token).put("plataforma", "android"));
        if (r.has("error")) guardar(ctx, "error", r.optString("error"));
        else guardar(ctx, "ok", "");
      } catch (Exception e) {
        guardar(ctx, "error", String.valueOf(e));
      }
    }).start();
  }

  private static void guardar(Context ctx, String estado, String detalle) {
    prefs(ctx).edit().putString("estado", estado).putString("detalle", detalle)
        .putLong("cuando", System.currentTimeMillis()).apply();
  }
}
