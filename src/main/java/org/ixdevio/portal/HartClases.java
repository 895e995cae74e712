package org.ixdevio.portal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Caché de las próximas clases del portal, guardada en SharedPreferences. */
public class HartClases {
  private static SharedPreferences p(Context ctx) {
    return ctx.getSharedPreferences("hart_clases", Context.MODE_PRIVATE);
  }

  /** Refresca la caché si tiene más de {@code maxAgeMs}. true = cambió lo guardado. */
  public static boolean refreshSiHaceFalta(Context ctx, long maxAgeMs) {
    // A missing timestamp reads as 0, so an empty cache refreshes for any realistic maxAgeMs.
    if (System.currentTimeMillis() - p(ctx).getLong("t", 0) < maxAgeMs) return false;
    return refresh(ctx);
  }

  /** Trae el calendario del rol (estudiante → getStudentCalendar; maestro → getTeacherCalendar
   *  de 35 días) y guarda las próximas clases en forma compacta. true = cambió. */
  public static boolean refresh(Context ctx) {
    Session s = Session.load(ctx);
    SharedPreferences pr = p(ctx);
    if (s == null || (!s.role.equals("estudiante") && !s.role.equals("maestro"))) {
      // Sin sesión o con un rol sin clases: se borra la caché.
      boolean habia = pr.contains("json");
      pr.edit().clear().apply();
      // True only when a cached list was actually removed.
      return habia;
    }
    try {
      JSONObject r =
          s.role.equals("maestro")
              ? HartApi.call(s, "getTeacherCalendar", new JSONObject().put("days", 35))
              : HartApi.call(s, "getStudentCalendar");
      JSONArray ev = r.optJSONArray("eventos");
      // A reply without eventos keeps the previous cache and its timestamp.
      if (ev == null) return false;
      long now = System.currentTimeMillis();
      // Window example: at now = day 100, starts from day 99 through day 140 are kept.
      long lo = now - 86400000L;       // desde hace 24 h
      long hi = now + 40L * 86400000L; // hasta 40 días
      JSONArray out = new JSONArray();
      for (int i = 0; i < ev.length(); i++) {
        JSONObject o = ev.getJSONObject(i);
        long inicio = Util.parseMs(o.optString("inicio"));
        long fin = Util.parseMs(o.optString("fin"));
        // A start of 0 is skipped, as are starts outside the window.
        if (inicio == 0 || inicio < lo || inicio > hi) continue;
        String meet = Util.meetOf(o);
        String addr = o.optString("ubicacion");
        // Compact keys. A missing end becomes start + 1 h, and addresses starting with "http" are
        // stored empty.
        out.put(new JSONObject()
            .put("id", o.optString("id"))
            .put("t", o.optString("titulo", "Clase"))
            .put("i", inicio)
            .put("f", fin != 0 ? fin : inicio + 3600000L)
            .put("m", o.optString("maestro"))
            .put("g", meet)
            .put("a", addr.startsWith("http") ? "" : addr));
      }
      String json = new JSONObject().put("e", out).toString();
      String prev = pr.getString("json", "");
      // The timestamp is renewed even when the content is unchanged. The return value reports only
      // a content change.
      pr.edit().putString("json", json).putLong("t", System.currentTimeMillis()).apply();
      return !json.equals(prev);
    } catch (Exception e) {
      return false; // sin red / sesión vencida: se conserva la caché anterior
    }
  }
}
