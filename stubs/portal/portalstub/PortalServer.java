// Stand-in for the school portal's HTTP API (the real server can't be had here). It answers the
// JSON POSTs {"action", "token", ...} that the app sends, computing each answer from portal.json
// beside it and today's date. Run in-process on a free localhost port.
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalServer {
  private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

  /** The school's people and classes; a run may change them while the server answers. */
  public final JSONObject datos;
  private final HttpServer http;

  public PortalServer() throws Exception {
    try (InputStream in = PortalServer.class.getResourceAsStream("portal.json")) {
      datos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public String base() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  /** The session's "api" URL. */
  public String api() {
    return base() + "/api";
  }

  public void stop() {
    http.stop(0);
  }

  /** The user of role (the first one listed), as the data file holds it. */
  public JSONObject usuarioDeRol(String role) throws Exception {
    JSONObject u = usuario("role", role);
    if (u == null) throw new IllegalArgumentException("No hay usuario con rol " + role);
    return u;
  }

  private void handle(HttpExchange ex) throws java.io.IOException {
    String r;
    try {
      r = responder(new JSONObject(new String(ex.getRequestBody().readAllBytes(),
          StandardCharsets.UTF_8))).toString();
    } catch (Exception e) {
      r = "{\"error\":" + JSONObject.quote("Solicitud inválida: " + e.getMessage()) + "}";
    }
    byte[] out = r.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(200, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private static JSONObject error(String msg) throws Exception {
    return new JSONObject().put("error", msg);
  }

  private JSONObject usuario(String campo, String valor) throws Exception {
    JSONArray us = datos.getJSONArray("usuarios");
    for (int i = 0; i < us.length(); i++)
      if (us.getJSONObject(i).getString(campo).equals(valor)) return us.getJSONObject(i);
    return null;
  }

  synchronized JSONObject responder(JSONObject req) throws Exception {
    JSONObject u = usuario("token", req.optString("token"));
    if (u == null) return error("Sesión inválida");
    String role = u.getString("role");
    boolean staff = role.equals("admin") || role.equals("coordinador");
    LocalDate hoy = LocalDate.now();
    switch (req.optString("action")) {
      case "getStudentCalendar": // the term around today: from a week ago over 60 days
        return new JSONObject().put("eventos", clases(u, hoy.minusDays(7), 60));
      case "getTeacherCalendar":
        return new JSONObject().put("eventos", clases(u, hoy.minusDays(1), req.optInt("days", 35)));
      case "getTeacherWeeklyHours": {
        LocalDate inicio = semanaInicio(hoy);
        JSONArray cl = clases(u, inicio, 7);
        double min = 0;
        for (int i = 0; i < cl.length(); i++) min += cl.getJSONObject(i).getInt("duracion_min");
        return new JSONObject().put("semana_inicio", inicio.atStartOfDay().format(ISO))
            .put("clases", cl).put("horas_clases", min / 60).put("num_clases", cl.length());
      }
      case "getNomina":
        return nomina(u, hoy);
      case "adminAll":
        return role.equals("admin") ? escuela() : error("No autorizado");
      case "getCoordinadorHome":
        return staff ? escuela() : error("No autorizado");
      case "adminGetPreRegistros": {
        if (!staff) return error("No autorizado");
        JSONArray pr = datos.getJSONArray("pre_registros");
        int recientes = 0;
        for (int i = 0; i < pr.length(); i++)
          if (pr.getJSONObject(i).getInt("hace_dias") <= 7) recientes++;
        return new JSONObject().put("recientes", recientes).put("total", pr.length());
      }
      case "adminGetDisponibilidadMaestros": {
        if (!staff) return error("No autorizado");
        JSONArray ms = new JSONArray(), us = datos.getJSONArray("usuarios");
        for (int i = 0; i < us.length(); i++) {
          JSONObject m = us.getJSONObject(i);
          if (m.getString("role").equals("maestro"))
            ms.put(new JSONObject().put("nombre", m.getString("nombre"))
                .put("calEventos", clases(m, hoy.minusDays(1), 14)));
        }
        return new JSONObject().put("maestros", ms);
      }
      case "getMisTareas":
        return new JSONObject().put("tareas", tareas(u, hoy));
      case "getNotificaciones":
        return new JSONObject().put("no_leidas", u.optInt("no_leidas"));
      case "registerPushToken":
        u.put("push_token", req.optString("pushToken")).put("push_plataforma", req.optString("plataforma"));
        return new JSONObject().put("ok", true);
      case "getAppVersion": {
        JSONObject v = datos.getJSONObject("version");
        return new JSONObject().put("code", v.getInt("code")).put("name", v.getString("name"))
            .put("url", base() + v.getString("ruta"));
      }
      default:
        return error("Acción desconocida: " + req.optString("action"));
    }
  }

  /** The teaching week starts on Saturday. */
  static LocalDate semanaInicio(LocalDate dia) {
    return dia.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY));
  }

  /** The classes that u teaches or takes, day by day from desde over dias days. */
  private JSONArray clases(JSONObject u, LocalDate desde, int dias) throws Exception {
    JSONArray out = new JSONArray(), mats = datos.getJSONArray("materias");
    String id = u.getString("id");
    for (int d = 0; d < dias; d++) {
      LocalDate dia = desde.plusDays(d);
      for (int i = 0; i < mats.length(); i++) {
        JSONObject m = mats.getJSONObject(i);
        if (!m.getString("maestro").equals(id) && !contiene(m.getJSONArray("alumnos"), id)) continue;
        if (!contiene(m.getJSONArray("dias"), dia.getDayOfWeek().getValue())) continue;
        LocalDateTime inicio = dia.atTime(LocalTime.parse(m.getString("hora")));
        int dur = m.getInt("duracion_min");
        out.put(new JSONObject().put("id", m.getString("id") + "-" + dia)
            .put("titulo", m.getString("nombre"))
            .put("inicio", inicio.format(ISO)).put("fin", inicio.plusMinutes(dur).format(ISO))
            .put("duracion_min", dur)
            .put("maestro", usuario("id", m.getString("maestro")).getString("nombre"))
            .put("meet", m.optString("meet")).put("ubicacion", m.optString("ubicacion")));
      }
    }
    return out;
  }

  private static boolean contiene(JSONArray a, Object v) throws Exception {
    for (int i = 0; i < a.length(); i++) if (a.get(i).equals(v)) return true;
    return false;
  }

  /** One record per teaching week, newest first: the hours already taught times the rate. */
  private JSONObject nomina(JSONObject u, LocalDate hoy) throws Exception {
    JSONArray regs = new JSONArray();
    String ahora = LocalDateTime.now().format(ISO);
    for (int k = 0; k < 4; k++) {
      LocalDate inicio = semanaInicio(hoy).minusWeeks(k);
      JSONArray cl = clases(u, inicio, 7);
      double horas = 0;
      for (int i = 0; i < cl.length(); i++)
        if (cl.getJSONObject(i).getString("inicio").compareTo(ahora) < 0)
          horas += cl.getJSONObject(i).getInt("duracion_min") / 60.0;
      regs.put(new JSONObject().put("semana_inicio", inicio.toString()).put("horas", horas)
          .put("total", horas * datos.getDouble("tarifa_hora")));
    }
    return new JSONObject().put("registros", regs);
  }

  private JSONObject escuela() throws Exception {
    JSONArray alumnos = new JSONArray(), maestros = new JSONArray();
    JSONArray us = datos.getJSONArray("usuarios"), mats = datos.getJSONArray("materias");
    for (int i = 0; i < us.length(); i++) {
      JSONObject u = us.getJSONObject(i);
      if (u.getString("role").equals("maestro")) maestros.put(new JSONObject().put("nombre", u.getString("nombre")));
      if (!u.getString("role").equals("estudiante")) continue;
      JSONArray suyas = new JSONArray();
      for (int j = 0; j < mats.length(); j++)
        if (contiene(mats.getJSONObject(j).getJSONArray("alumnos"), u.getString("id")))
          suyas.put(mats.getJSONObject(j).getString("nombre"));
      alumnos.put(new JSONObject().put("nombre", u.getString("nombre"))
          .put("estatus", u.optString("estatus", "Activo")).put("materias", suyas));
    }
    return new JSONObject().put("alumnos", alumnos).put("maestros", maestros)
        .put("calificaciones", datos.getJSONArray("calificaciones"));
  }

  private JSONArray tareas(JSONObject u, LocalDate hoy) throws Exception {
    JSONArray out = new JSONArray(), ts = datos.getJSONArray("tareas");
    for (int i = 0; i < ts.length(); i++) {
      JSONObject t = ts.getJSONObject(i);
      if (!t.getString("alumno").equals(u.getString("id"))) continue;
      LocalDate limite = hoy.plusDays(t.getInt("en_dias"));
      String fecha = t.has("hora")
          ? limite.atTime(LocalTime.parse(t.getString("hora"))).format(ISO) : limite.toString();
      String entrega = t.has("entregada_hace_dias")
          ? hoy.minusDays(t.getInt("entregada_hace_dias")).toString() : "";
      out.put(new JSONObject()
          .put("tarea", new JSONObject().put("titulo", t.getString("titulo")).put("fechaLimite", fecha))
          .put("entrega", new JSONObject().put("estado", t.getString("estado")).put("fechaEntrega", entrega)));
    }
    return out;
  }
}
