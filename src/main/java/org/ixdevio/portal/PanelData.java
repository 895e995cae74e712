/*
 * Builds the panel model for a session, choosing the content by role: load dispatches to staff,
 * maestro or alumno, and each one calls HartApi endpoints and fills KPIs, chart bars and an
 * upcoming-class list. The main endpoint of each role goes through ok, so a server error there
 * aborts the whole load. Secondary endpoints swallow failures except HartApi.SesionVencida, which
 * is rethrown so an expired session still reaches the caller. Calendar events become Clase objects
 * through clase and are filtered and sorted by proximas. No mutable state is shared; DIAS is a
 * constant.
 */
package org.ixdevio.portal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Arma el modelo del panel según el rol: getTeacherWeeklyHours +
 *  getTeacherCalendar + getNomina para maestros, adminAll/getCoordinadorHome
 *  para staff, getMisTareas + getStudentCalendar para alumnos. Lanza excepción
 *  si la sesión expiró. */
public class PanelData {

  /**
   * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (1) maps to "D".
   */
  private static final String[] DIAS = {"D","L","M","M","J","V","S"};

  /**
   * Any role other than admin, coordinador or maestro, including an unknown string, gets the
   * student panel; role must be non-null because a switch on a null String throws.
   */
  public static PanelModel load(Session s) throws Exception {
    PanelModel m;
    switch (s.role) {
      case "admin":       m = staff(s, true); break;
      case "coordinador": m = staff(s, false); break;
      case "maestro":     m = maestro(s); break;
      default:            m = alumno(s); break;
    }
    // Takes the first space-separated word after trimming, e.g. "  Ana María " gives "Hola, Ana".
    m.sub = "Hola, " + s.nombre.trim().split(" ")[0];
    return m;
  }

  // ── helpers ────────────────────────────────────────────────────────────────
  private static JSONObject ok(JSONObject r) throws Exception {
    // Turns a server-side "error" field into an exception carrying that message, so the caller
    // fails instead of rendering empty data.
    if (r.has("error")) throw new Exception(r.getString("error"));
    return r;
  }

  /**
   * Any Exception, including an expired session, yields 0, so the unread badge can never abort the
   * panel.
   */
  private static int unread(Session s) {
    try { return HartApi.call(s, "getNotificaciones").optInt("no_leidas"); }
    catch (Exception e) { return 0; }
  }

  private static PanelModel.Clase clase(JSONObject ev, String maestro) {
    PanelModel.Clase c = new PanelModel.Clase();
    c.inicio = Util.parseMs(ev.optString("inicio"));
    c.fin    = Util.parseMs(ev.optString("fin"));
    // A missing end time makes the class zero-length instead of leaving it ending at 0, which
    // proximas would reject as already over.
    if (c.fin == 0) c.fin = c.inicio;
    c.titulo = ev.optString("titulo", "Clase");
    c.maestro = maestro;
    c.meet = Util.meetOf(ev);
    return c;
  }

  /** Clases que terminan después de ahora, en los próximos N días, ordenadas. */
  private static List<PanelModel.Clase> proximas(List<PanelModel.Clase> all, int dias) {
    // Keeps classes that have a start, have not ended yet, and start before now plus dias days, so
    // a class already in progress is kept; e.g. dias 14 gives a window of 1,209,600,000 ms.
    long ahora = System.currentTimeMillis();
    long fin = ahora + dias * 86400000L;
    List<PanelModel.Clase> out = new ArrayList<>();
    for (PanelModel.Clase c : all)
      if (c.inicio > 0 && c.fin > ahora && c.inicio < fin) out.add(c);
    Collections.sort(out, (a, b) -> Long.compare(a.inicio, b.inicio));
    return out;
  }

  // ── maestro ────────────────────────────────────────────────────────────────
  private static PanelModel maestro(Session s) throws Exception {
    // Weekly hours and the calendar are required; payroll is optional.
    JSONObject hrs = ok(HartApi.call(s, "getTeacherWeeklyHours"));
    JSONObject cal = ok(HartApi.call(s, "getTeacherCalendar", new JSONObject().put("days", 14)));
    JSONObject nom = null;
    // Other failures leave nom null, and the payroll KPI shows "—".
    try { nom = HartApi.call(s, "getNomina"); } catch (HartApi.SesionVencida v) { throw v; } catch (Exception ignore) {}

    List<PanelModel.Clase> evs = new ArrayList<>();
    JSONArray eventos = cal.optJSONArray("eventos");
    for (int i = 0; eventos != null && i < eventos.length(); i++)
      evs.add(clase(eventos.getJSONObject(i), ""));
    List<PanelModel.Clase> proximas = proximas(evs, 14);

    // horas por día (de la semana actual)
    long start = Util.dayStart(Util.parseMs(hrs.optString("semana_inicio")));
    double[] byDay = new double[7];
    JSONArray clases = hrs.optJSONArray("clases");
    for (int i = 0; clases != null && i < clases.length(); i++) {
      JSONObject c = clases.getJSONObject(i);
      long ci = Util.dayStart(Util.parseMs(c.optString("inicio")));
      // Rounding the day difference absorbs DST shifts: a 23-hour gap gives 0.958, which rounds to
      // column 1. Classes outside columns 0..6 are dropped.
      int idx = (int) Math.round((double)(ci - start) / 86400000);
      // Minutes become hours, e.g. 90 adds 1.5.
      if (idx >= 0 && idx < 7) byDay[idx] += c.optDouble("duracion_min") / 60.0;
    }
    // If today falls outside this week, no column is highlighted.
    int todayIdx = (int) Math.round((double)(Util.dayStart(System.currentTimeMillis()) - start) / 86400000);

    // Column 0 is the semana_inicio day; these labels run one day before DIAS's order.
    String[] ini = {"S","D","L","M","M","J","V"};

    PanelModel m = new PanelModel();
    m.titulo = "Panel de maestro";
    m.noLeidas = unread(s);
    // trim shows whole hours without a decimal, e.g. 12.0 as "12".
    m.kpis.add(new PanelModel.Kpi(trim(hrs.optDouble("horas_clases")), "h", "Horas/sem", PanelModel.CYAN));
    m.kpis.add(new PanelModel.Kpi(String.valueOf(hrs.optInt("num_clases")), "", "Clases/sem", PanelModel.AMB));
    m.kpis.add(proximas.isEmpty()
        ? new PanelModel.Kpi("—", "", "Próxima", PanelModel.GRN)
        : new PanelModel.Kpi(proximas.get(0).inicio, "Próxima", PanelModel.GRN));
    JSONArray regs = nom == null ? null : nom.optJSONArray("registros");
    // Only the first payroll record's total is shown.
    String mes = regs != null && regs.length() > 0 ? Util.money(regs.getJSONObject(0).optDouble("total")) : "—";
    m.kpis.add(new PanelModel.Kpi(mes, "", "Nómina", -1));

    m.chartTitulo = "Horas por día"; m.chartColor = PanelModel.CYAN;
    for (int col = 0; col < 7; col++)
      m.chart.add(new PanelModel.Bar(ini[col], Math.round(byDay[col] * 10) / 10.0, col == todayIdx));

    m.clasesTitulo = "Próximas clases" + "  ·  toca ▶ para entrar";
    // A view of at most 8 entries of the sorted list.
    m.clases = proximas.subList(0, Math.min(8, proximas.size()));
    m.vacio = "Sin clases en los próximos días";
    return m;
  }

  // ── staff (admin/coordinador) ──────────────────────────────────────────────
  private static PanelModel staff(Session s, boolean admin) throws Exception {
    // Both dashboards are read through the same alumnos, maestros and calificaciones fields.
    JSONObject dash = ok(HartApi.call(s, admin ? "adminAll" : "getCoordinadorHome"));
    JSONObject pr = null;
    try { pr = HartApi.call(s, "adminGetPreRegistros"); } catch (HartApi.SesionVencida v) { throw v; } catch (Exception ignore) {}
    JSONObject disp = null;
    try { disp = HartApi.call(s, "adminGetDisponibilidadMaestros"); } catch (HartApi.SesionVencida v) { throw v; } catch (Exception ignore) {}

    JSONArray alumnos = dash.optJSONArray("alumnos");
    JSONArray maestros = dash.optJSONArray("maestros");
    JSONArray cals = dash.optJSONArray("calificaciones");

    // total counts every student; activos only those whose estatus is empty, missing or "Activo".
    int total = alumnos == null ? 0 : alumnos.length(), activos = 0;
    List<String> materias = new ArrayList<>();
    for (int i = 0; i < total; i++) {
      JSONObject a = alumnos.getJSONObject(i);
      String est = a.optString("estatus", "Activo");
      if (est.isEmpty() || est.equals("Activo")) {
        activos++;
        JSONArray mats = a.optJSONArray("materias");
        for (int j = 0; mats != null && j < mats.length(); j++) {
          // Subjects may come as plain strings or as objects with nombre or materia. Each active
          // student adds each subject, so top counts students per subject.
          Object mo = mats.get(j);
          String nombre = mo instanceof JSONObject
              ? ((JSONObject) mo).optString("nombre", ((JSONObject) mo).optString("materia"))
              : String.valueOf(mo);
          if (!nombre.isEmpty()) materias.add(nombre);
        }
      }
    }
    String rating = "—";
    if (cals != null && cals.length() > 0) {
      double sum = 0;
      // A rating without estrellas counts as 0 but stays in the divisor, e.g. 5, 4 and a missing
      // one give 3.0.
      for (int i = 0; i < cals.length(); i++) sum += cals.getJSONObject(i).optDouble("estrellas", 0.0);
      // Locale.US keeps a decimal point regardless of device locale.
      rating = String.format(Locale.US, "%.1f", sum / cals.length());
    }

    // próximas clases desde disponibilidad de maestros
    List<PanelModel.Clase> evs = new ArrayList<>();
    // Academy classes come from each teacher's calEventos with that teacher's name attached,
    // limited to 7 days.
    JSONArray ms = disp == null ? null : disp.optJSONArray("maestros");
    for (int i = 0; ms != null && i < ms.length(); i++) {
      JSONObject mm = ms.getJSONObject(i);
      JSONArray calEv = mm.optJSONArray("calEventos");
      for (int j = 0; calEv != null && j < calEv.length(); j++)
        evs.add(clase(calEv.getJSONObject(j), mm.optString("nombre")));
    }
    List<PanelModel.Clase> proximas = proximas(evs, 7);

    PanelModel m = new PanelModel();
    m.titulo = admin ? "Panel admin" : "Panel coordinador";
    m.noLeidas = unread(s);
    m.kpis.add(new PanelModel.Kpi(String.valueOf(activos), "", "Alumnos", PanelModel.CYAN));
    m.kpis.add(new PanelModel.Kpi(String.valueOf(maestros == null ? 0 : maestros.length()), "", "Maestros", PanelModel.AMB));
    m.kpis.add(new PanelModel.Kpi(String.valueOf(pr == null ? 0 : pr.optInt("recientes")), "", "Pre-reg. 7d", PanelModel.GRN));
    // The star unit is added only when there is an average.
    m.kpis.add(new PanelModel.Kpi(rating, rating.equals("—") ? "" : "★", "Calificación", -1));

    m.chartTitulo = "Alumnos por materia"; m.chartColor = PanelModel.CYAN;
    m.chart = top(materias, 6);

    m.clasesTitulo = "Próximas clases de la academia" + "  ·  ▶ Meet";
    m.conMaestro = true;
    m.clases = proximas.subList(0, Math.min(10, proximas.size()));
    m.vacio = "Sin clases en los próximos 7 días";
    // Inactive students are those not counted as active above.
    m.extra = (total - activos) + " inactivos · " + (pr == null ? 0 : pr.optInt("total")) + " pre-registros en total";
    return m;
  }

  // ── alumno ─────────────────────────────────────────────────────────────────
  private static PanelModel alumno(Session s) throws Exception {
    // The student calendar is required; the task list is optional.
    JSONObject cal = ok(HartApi.call(s, "getStudentCalendar"));
    JSONObject tare = null;
    try { tare = HartApi.call(s, "getMisTareas"); } catch (HartApi.SesionVencida v) { throw v; } catch (Exception ignore) {}

    List<PanelModel.Clase> evs = new ArrayList<>();
    JSONArray eventos = cal.optJSONArray("eventos");
    for (int i = 0; eventos != null && i < eventos.length(); i++) {
      JSONObject ev = eventos.getJSONObject(i);
      evs.add(clase(ev, ev.optString("maestro")));
    }
    List<PanelModel.Clase> proximas = proximas(evs, 14);

    JSONArray tareas = tare == null ? null : tare.optJSONArray("tareas");
    int done = 0, pend = 0; long proxVence = 0; String proxTit = "";
    for (int i = 0; tareas != null && i < tareas.length(); i++) {
      // Every task entry must hold both tarea and entrega objects; otherwise getJSONObject throws
      // and load fails.
      JSONObject t = tareas.getJSONObject(i).getJSONObject("tarea");
      JSONObject e = tareas.getJSONObject(i).getJSONObject("entrega");
      String st = e.optString("estado");
      if (st.equals("cumplio")) done++;
      // Pending means estado "pendiente" with no delivery date; among these, the earliest future
      // deadline is kept for the footer.
      if (st.equals("pendiente") && e.optString("fechaEntrega").isEmpty()) {
        pend++;
        long fl = Util.parseMs(t.optString("fechaLimite"));
        if (fl > System.currentTimeMillis() && (proxVence == 0 || fl < proxVence)) {
          proxVence = fl; proxTit = t.optString("titulo");
        }
      }
    }

    // próximos 7 días
    long hoy = Util.dayStart(System.currentTimeMillis());
    double[] byDay = new double[7];
    for (PanelModel.Clase c : proximas) {
      int idx = (int) Math.round((double)(Util.dayStart(c.inicio) - hoy) / 86400000);
      if (idx >= 0 && idx < 7) byDay[idx]++;
    }
    Calendar dia = Calendar.getInstance();

    PanelModel m = new PanelModel();
    m.titulo = "Mi panel";
    m.noLeidas = unread(s);
    m.kpis.add(proximas.isEmpty() ? new PanelModel.Kpi("—", "", "Próxima", PanelModel.GRN)
        : new PanelModel.Kpi(proximas.get(0).inicio, "Próxima", PanelModel.GRN));
    m.kpis.add(new PanelModel.Kpi(String.valueOf(pend), "", "Pendientes", pend > 0 ? PanelModel.AMB : PanelModel.GRN));
    // Total classes in the seven columns, i.e. from today's start through six days ahead.
    m.kpis.add(new PanelModel.Kpi(String.valueOf((int) byDay[0] + (int) byDay[1] + (int) byDay[2] + (int) byDay[3] + (int) byDay[4] + (int) byDay[5] + (int) byDay[6]), "", "Clases 7 d", PanelModel.CYAN));
    m.kpis.add(new PanelModel.Kpi(String.valueOf(done), "", "Cumplidas", -1));

    m.chartTitulo = "Clases próximos 7 días"; m.chartColor = PanelModel.CYAN;
    for (int i = 0; i < 7; i++) {
      dia.setTimeInMillis(hoy + i * 86400000L + 12 * 3600000L); // mediodía: evitar atrasar por DST
      // The label follows each day's real weekday: if today is Wednesday, DAY_OF_WEEK is 4 and the
      // label is DIAS[3], "M". Column 0, today, is highlighted.
      m.chart.add(new PanelModel.Bar(DIAS[dia.get(Calendar.DAY_OF_WEEK) - 1], byDay[i], i == 0));
    }

    m.clasesTitulo = "Mis próximas clases" + "  ·  toca ▶ para entrar";
    m.conMaestro = true;
    // At most 6 classes are listed.
    m.clases = proximas.subList(0, Math.min(6, proximas.size()));
    m.vacio = "Sin clases próximas";
    // Empty when no pending task has a future deadline.
    m.extra = proxVence > 0 ? "Siguiente tarea: " + proxTit + " · vence " + Util.etiqueta(proxVence) : "";
    return m;
  }

  // ── misc ───────────────────────────────────────────────────────────────────
  private static List<PanelModel.Bar> top(List<String> items, int max) {
    // Counts occurrences of each label, then sorts by count, highest first; ties follow HashMap
    // iteration order, which is not fixed.
    Map<String, Integer> cnt = new HashMap<>();
    for (String it : items) cnt.put(it, (cnt.containsKey(it) ? cnt.get(it) : 0) + 1);
    List<Map.Entry<String, Integer>> list = new ArrayList<>(cnt.entrySet());
    Collections.sort(list, (a, b) -> b.getValue() - a.getValue());
    List<PanelModel.Bar> out = new ArrayList<>();
    for (int i = 0; i < list.size() && i < max; i++) {
      String l = list.get(i).getKey();
      // Labels are cut to 5 characters, e.g. "Matemáticas" becomes "Matem".
      if (l.length() > 5) l = l.substring(0, 5);
      out.add(new PanelModel.Bar(l, list.get(i).getValue(), false));
    }
    return out;
  }

  private static String trim(double v) {
    // Whole values print without a decimal (3.0 as "3"); others keep Double's text (2.5 as "2.5").
    return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
  }
}
