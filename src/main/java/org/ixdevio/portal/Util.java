package org.ixdevio.portal;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Fechas, dinero y enlaces en el formato del portal. */
public class Util {
  public static final Locale MX = new Locale("es", "MX");

  /** Fecha ISO del portal (con o sin zona o segundos, o solo la fecha) → epoch ms; 0 si no se
   *  puede leer. Sin zona es hora local. */
  public static long parseMs(String s) {
    if (s == null || s.isEmpty()) return 0;
    try {
      return OffsetDateTime.parse(s).toInstant().toEpochMilli();
    } catch (Exception ignored) {}
    try {
      return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    } catch (Exception ignored) {}
    try {
      return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    } catch (Exception e) {
      return 0;
    }
  }

  /** Enlace de Meet del evento: "meet", o "ubicacion" si es un enlace; "" si no hay. */
  public static String meetOf(JSONObject ev) {
    String meet = ev.optString("meet");
    if (!meet.isEmpty()) return meet;
    String ubicacion = ev.optString("ubicacion");
    return ubicacion.startsWith("http") ? ubicacion : "";
  }

  /** Medianoche local del día de ms. */
  public static long dayStart(long ms) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(ms);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  /** Pesos: 12345.5 → "$12,345.50". */
  public static String money(double v) {
    return String.format(Locale.US, "$%,.2f", v);
  }

  /** "Hoy 10:30", "Mañana 08:00" o "sáb 19 dic 10:30": el día como lo rotula el planner. */
  public static String etiqueta(long ms) {
    return PlannerRenderer.diaLabel(ms) + " " + new SimpleDateFormat("HH:mm", MX).format(new Date(ms));
  }
}
