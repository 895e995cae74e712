/*
 * Holds the student's planner parsed from the JSON cached under "hart_planner", with Hart events
 * from "hart_clases" appended by load. Settings in "ajustes" choose the palette that colours each
 * subject as it is parsed. proximasClases expands the weekly timetable into dated occurrences,
 * merges in the Hart events and sorts them by start. pendientes lists open dated tasks in order.
 * The static helpers turn "HH:MM" and "AAAA-MM-DD" strings into local-time millis through
 * Calendar.
 */
package org.ixdevio.portal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * La agenda del alumno guardada en caché, más accesores y helpers de fechas.
 */
public class PlannerData {

    public static class Materia { public String id, nombre, profesor; public int color; }
    /**
     * ini and fin are "HH:MM" strings, read by atTime. dias holds weekday numbers with Monday as 0
     * and Sunday as 6.
     */
    public static class Clase   { public String id, materiaId, ini, fin, aula; public int[] dias; }
    public static class Tarea   { public String id, tipo, titulo, materiaId, fecha, hora; public boolean hecha; }
    /**
     * ini and fin are epoch millis, compared directly against the desde of proximasClases.
     */
    public static class HartEv  { public String id, titulo, maestro, meet, aula; public long ini, fin; }

    /** Una ocurrencia concreta (clase de un día, o evento de Hart) para pintar. */
    public static class Occ {
        public String nombre, aula, hIni, hFin, maestro, meet; public long ini, fin;
        public boolean hart; public int color;
    }

    /**
     * Keyed by subject id, so a repeated id overwrites the earlier subject.
     */
    public final Map<String, Materia> materias = new HashMap<>();
    public final List<Clase> horario = new ArrayList<>();
    public final List<Tarea> tareas = new ArrayList<>();
    public final List<HartEv> hart = new ArrayList<>();
    /**
     * These defaults stay in force unless parse finds an "ajustes" object.
     */
    public int avisoClase = 10;
    public boolean avisoTareas = true;
    public boolean pastel = true;

    // Paleta viva y su equivalente pastel, emparejadas por posición
    static final String[] VIVA = {"#4a90e2","#3a9d8f","#8bc34a","#f4c430","#f39c3d","#e8643c","#d63a6a","#9b59b6","#5bb5d5","#7f8c8d","#2ecc71","#e84393"};
    /**
     * Must keep the same length and order as VIVA, because visible swaps VIVA[i] for PASTEL[i].
     */
    static final String[] PASTEL = {"#a9c9f2","#a5d6cf","#cde6a8","#f7e39a","#f8cfa0","#f2b5a0","#f0a9c0","#d3b8e6","#b3dff0","#cfd6d9","#a8e6c3","#f4b3d4"};

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("hart_planner", Context.MODE_PRIVATE);
    }

    public static String rev(Context c) { return prefs(c).getString("rev", ""); }

    public static void save(Context c, String json, String rev) {
        prefs(c).edit().putString("json", json).putString("rev", rev).apply();
    }

    /** Carga la agenda desde la caché local (vacía si nunca se sincronizó). */
    public static PlannerData load(Context c) {
        PlannerData d = new PlannerData();
        // A missing key parses "{}" into an empty planner. If parse throws partway, whatever it
        // filled before the error is kept.
        try { d.parse(new JSONObject(prefs(c).getString("json", "{}"))); } catch (Exception e) { /* vacía */ }
        try { // añade las clases de Hart guardadas en "hart_clases"
            // Read separately from the main JSON, so a bad "hart_clases" value loses only the Hart
            // events.
            JSONObject ce = new JSONObject(c.getSharedPreferences("hart_clases", Context.MODE_PRIVATE)
                .getString("json", "{}"));
            d.parseHart(ce.optJSONArray("e"));
        } catch (Exception ignored) { /* sin extras */ }
        return d;
    }

    public void parse(JSONObject root) throws Exception {
        // Settings are read before the subjects because visible, called for each subject, depends
        // on pastel. The pastel palette applies unless "paleta" is exactly "vivo".
        JSONObject ax = root.optJSONObject("ajustes");
        if (ax != null) {
            avisoClase = ax.optInt("avisoClase", 10);
            avisoTareas = ax.optBoolean("avisoTareas", true);
            pastel = !"vivo".equals(ax.optString("paleta", "pastel"));
        }
        JSONArray mas = root.optJSONArray("materias");
        for (int i = 0; mas != null && i < mas.length(); i++) {
            JSONObject o = mas.getJSONObject(i);
            Materia m = new Materia();
            m.id = o.optString("id");
            m.nombre = o.optString("nombre");
            m.profesor = o.optString("profesor");
            // The default "#7f8c8d" is VIVA[9], so in pastel mode it becomes "#cfd6d9".
            m.color = visible(o.optString("color", "#7f8c8d"));
            materias.put(m.id, m);
        }
        JSONArray hor = root.optJSONArray("horario");
        for (int i = 0; hor != null && i < hor.length(); i++) {
            JSONObject o = hor.getJSONObject(i);
            Clase c = new Clase();
            c.id = o.optString("id");
            c.materiaId = o.optString("materiaId");
            c.ini = o.optString("ini");
            c.fin = o.optString("fin");
            c.aula = o.optString("aula");
            JSONArray d = o.optJSONArray("dias");
            // A class without "dias" gets an empty array and never matches a weekday.
            c.dias = new int[d == null ? 0 : d.length()];
            for (int j = 0; j < c.dias.length; j++) c.dias[j] = d.getInt(j);
            horario.add(c);
        }
        JSONArray tar = root.optJSONArray("tareas");
        for (int i = 0; tar != null && i < tar.length(); i++) {
            JSONObject o = tar.getJSONObject(i);
            Tarea t = new Tarea();
            t.id = o.optString("id");
            t.tipo = o.optString("tipo", "tarea");
            t.titulo = o.optString("titulo");
            t.materiaId = o.optString("materiaId");
            t.fecha = o.optString("fecha");
            t.hora = o.optString("hora");
            t.hecha = o.optBoolean("hecha");
            tareas.add(t);
        }
        // parseHart appends without checking ids, so an event in both "_hart" and "hart_clases" is
        // listed twice.
        if (root.optJSONArray("_hart") != null) parseHart(root.optJSONArray("_hart"));
    }

    /** Agrega clases de Hart sin borrar las que ya hay. */
    public void parseHart(JSONArray he) throws Exception {
        for (int i = 0; he != null && i < he.length(); i++) {
            JSONObject o = he.getJSONObject(i);
            HartEv h = new HartEv();
            h.id = o.optString("id");
            h.titulo = o.optString("t", "Clase");
            // A missing "f" makes the event last one hour. A missing "i" gives 0.
            h.ini = o.optLong("i"); h.fin = o.optLong("f", h.ini + 3600000);
            h.maestro = o.optString("m"); h.meet = o.optString("g"); h.aula = o.optString("a");
            hart.add(h);
        }
    }

    /** Convierte un color vivo a su versión pastel si está activo ese modo. */
    private int visible(String c) {
        // Matching ignores case, so "#F4C430" becomes "#f7e39a". Colours outside VIVA, and all
        // colours when pastel is off, pass through unchanged.
        if (pastel) for (int i = 0; i < VIVA.length; i++)
            if (VIVA[i].equalsIgnoreCase(c)) { c = PASTEL[i]; break; }
        // A colour that cannot be parsed falls back to opaque grey.
        try { return Color.parseColor(c); } catch (Exception e) { return 0xFF888888; }
    }

    // === Color de la sección Hart: rosa pastel con la paleta pastel, vino con la viva ===
    public int colorHart() {
        return Color.parseColor(pastel ? "#e6b7c3" : "#8e2a45");
    }

    // === Contraste: texto oscuro sobre colores claros ===
    public static boolean claro(int c) {
        // Weighted luma on a 0 to 1 scale. Grey "#7f8c8d" gives (37.97+82.18+16.07)/255 ≈ 0.534,
        // which is not light, so textoSobre returns white text.
        double lum = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255d;
        return lum > 0.62;
    }
    public static int textoSobre(int c) {
        return claro(c) ? Color.parseColor("#2D2733") : 0xFFFFFFFF;
    }

    public boolean vacio() { return horario.isEmpty() && tareas.isEmpty() && hart.isEmpty(); }

    public Materia materia(String id) { return materias.get(id); }

    /**
     * An unknown id returns this fixed grey, which is not converted to pastel.
     */
    public int color(String materiaId) {
        Materia m = materias.get(materiaId);
        return m == null ? 0xFF7F8C8D : m.color;
    }

    public String nombre(String materiaId) {
        Materia m = materias.get(materiaId);
        return m == null ? "" : m.nombre;
    }

    // === Fechas: nuestro calendario es lunes=0 … domingo=6 ===

    /** Hora "HH:MM" pegada a un día (si no se puede leer, usa defH:defM). */
    public static long atTime(Calendar day, String hhmm, int defH, int defM) {
        // The clone keeps the caller's Calendar unchanged; proximasClases reuses its Calendar
        // across days.
        Calendar c = (Calendar) day.clone();
        int h = defH, m = defM;
        // If the minutes fail to parse after the hours did, the parsed hour is kept: "9" gives
        // 9:defM.
        try { String[] p = hhmm.split(":"); h = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]); } catch (Exception ignored) { }
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Fecha "AAAA-MM-DD" → medianoche local. */
    public static Calendar parseFecha(String fecha) {
        // On a bad date, this returns the current moment rather than midnight.
        Calendar c = Calendar.getInstance();
        try {
            String[] p = fecha.split("-");
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), 0, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
        } catch (Exception ignored) { }
        return c;
    }

    /** Días desde hoy (00:00) hasta la fecha: 0=hoy, 1=mañana. */
    public static int diasHasta(String fecha) {
        Calendar hoy = Calendar.getInstance();
        hoy.set(Calendar.HOUR_OF_DAY, 0); hoy.set(Calendar.MINUTE, 0);
        hoy.set(Calendar.SECOND, 0); hoy.set(Calendar.MILLISECOND, 0);
        // Rounding absorbs 23-hour and 25-hour DST days. Tomorrow gives 1, and past dates give
        // negative values.
        return (int) Math.round((parseFecha(fecha).getTimeInMillis() - hoy.getTimeInMillis()) / 86400000d);
    }

    private static String hm(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d",
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Ocurrencias (clases + eventos de Hart) desde hoy y durante los siguientes `dias` días. */
    public List<Occ> proximasClases(long desde, int dias) {
        List<Occ> out = new ArrayList<>();
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(desde);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // The Hart window ends dias×24h after local midnight of desde's day.
        long hasta = c.getTimeInMillis() + dias * 86400000L;
        for (int k = 0; k < dias; k++) {
            // Calendar counts Sunday as 1 through Saturday as 7. (x+5)%7 maps Monday 2→0 and
            // Sunday 1→6.
            int dia = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            for (Clase cl : horario) {
                boolean hoyEs = false;
                for (int d : cl.dias) if (d == dia) hoyEs = true;
                if (!hoyEs) continue;
                Occ o = new Occ();
                o.ini = atTime(c, cl.ini, 8, 0); o.fin = atTime(c, cl.fin, 9, 0);
                // Only classes that have already ended are dropped, so a class in progress is
                // still listed.
                if (o.fin <= desde) continue;
                o.nombre = (nombre(cl.materiaId).isEmpty()) ? "Clase" : nombre(cl.materiaId);
                o.aula = cl.aula; o.hIni = cl.ini; o.hFin = cl.fin; o.color = color(cl.materiaId);
                out.add(o);
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        for (HartEv h : hart) {
            // Keeps events that overlap the window from desde up to hasta.
            if (h.fin <= desde || h.ini >= hasta) continue;
            Occ o = new Occ(); o.hart = true; o.ini = h.ini; o.fin = h.fin;
            o.nombre = "🐺 " + h.titulo; o.aula = h.aula; o.meet = h.meet; o.maestro = h.maestro;
            o.hIni = hm(h.ini); o.hFin = hm(h.fin); o.color = colorHart();
            out.add(o);
        }
        // Collections.sort is stable, so for equal start times the timetable classes stay ahead of
        // the Hart events.
        Collections.sort(out, (x, y) -> Long.compare(x.ini, y.ini));
        return out;
    }

    /** Tareas pendientes con fecha, ordenadas. */
    public List<Tarea> pendientes() {
        List<Tarea> out = new ArrayList<>();
        for (Tarea t : tareas) if (!t.hecha && !t.fecha.isEmpty()) out.add(t);
        // Zero-padded dates and times sort correctly as strings. An empty hora becomes "99:99",
        // which places untimed tasks after the timed ones on the same day.
        Collections.sort(out, (a, b) ->
            (a.fecha + (a.hora.isEmpty() ? "99:99" : a.hora))
                .compareTo(b.fecha + (b.hora.isEmpty() ? "99:99" : b.hora)));
        return out;
    }
}
