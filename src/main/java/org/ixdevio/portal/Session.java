package org.ixdevio.portal;

import android.content.Context;
import android.content.SharedPreferences;

/** Sesión del portal (la que el WebView guarda en localStorage), copiada a SharedPreferences. */
public class Session {
  public String token, role, nombre, api;

  private static SharedPreferences p(Context ctx) {
    return ctx.getSharedPreferences("hart_session", Context.MODE_PRIVATE);
  }

  /** La sesión guardada, o null si no hay token. */
  public static Session load(Context ctx) {
    SharedPreferences p = p(ctx);
    String token = p.getString("token", "");
    if (token.isEmpty()) return null;
    Session s = new Session();
    s.token = token;
    s.role = p.getString("role", "");
    s.nombre = p.getString("nombre", "");
    s.api = p.getString("api", "");
    return s;
  }

  /** Guarda la sesión; token vacío = cerrar sesión. true = cambió lo guardado. */
  public static boolean save(Context ctx, String token, String role, String nombre, String api) {
    SharedPreferences p = p(ctx);
    if (token.isEmpty()) {
      boolean habia = p.contains("token");
      p.edit().clear().apply();
      return habia;
    }
    Session s = load(ctx);
    if (s != null && s.token.equals(token) && s.role.equals(role) && s.nombre.equals(nombre)
        && s.api.equals(api)) return false;
    p.edit().putString("token", token).putString("role", role).putString("nombre", nombre)
        .putString("api", api).apply();
    return true;
  }
}
