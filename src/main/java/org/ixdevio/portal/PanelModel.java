/*
 * Holds the data one panel shows (title, subtitle, KPI cards, chart bars, upcoming classes, unread
 * count and messages) as public mutable fields, plus the color constants the renderer paints with.
 * toJson flattens a model to a JSONObject, using short keys for nested items, and fromJson
 * rebuilds a model from such a string, falling back to empty strings, zero, false or CYAN for
 * absent keys. A model whose mensaje is non-empty is drawn as a plain message panel, and msg
 * builds one.
 */
package org.ixdevio.portal;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Modelo del panel y su serialización a JSON. */
public class PanelModel {
    public static final int BG1 = Color.parseColor("#0A2A3B");
    public static final int BG2 = Color.parseColor("#165476");
    public static final int CYAN = Color.parseColor("#5CC8FF");
    public static final int AMB = Color.parseColor("#FFC25C");
    public static final int GRN = Color.parseColor("#6EE0A0");
    public static final int RED = Color.parseColor("#FF8A80");
    public static final int TXT = Color.WHITE;
    public static final int MUT = Color.argb(158, 255, 255, 255);

    /**
     * A KPI card: v is the value text, u an optional unit appended after a space, l the label
     * below, and color tints both value and unit.
     */
    public static class Kpi {
        public String v, u, l;
        public int color;
        /** Si > 0, la card muestra la cuenta atrás al restante de esa fecha. */
        public long fecha;

        public Kpi(String v, String u, String l, int color) {
            this.v = v; this.u = u; this.l = l; this.color = color;
        }

        /**
         * Countdown card: the value text is only a placeholder, because the renderer replaces it
         * with the time left until fecha (epoch milliseconds compared with
         * System.currentTimeMillis) whenever fecha is positive.
         */
        public Kpi(long fecha, String l, int color) {
            u = "";
            this.fecha = fecha;
            this.l = l;
            this.color = color;
            v = "—";
        }
    }
    /**
     * One chart bar; hl draws the bar and its label in TXT instead of the chart color and the
     * muted label color.
     */
    public static class Bar {
        public String label; public double valor; public boolean hl;
        public Bar(String l, double v, boolean h) { label = l; valor = v; hl = h; }
    }
    /**
     * One class row: inicio feeds the row's time chip, a non-empty meet turns the chip green and
     * adds a play mark, and fin is not read by the renderer.
     */
    public static class Clase {
        public long inicio, fin;
        public String titulo = "", maestro = "", meet = "";
    }

    public String titulo = "", sub = "", chartTitulo = "", clasesTitulo = "",
            vacio = "", extra = "", mensaje = "";
    /**
     * A noLeidas above zero shows a red badge in the header; chartColor fills the bars that are
     * not highlighted.
     */
    public int noLeidas, chartColor = CYAN;
    /**
     * sinConexion adds an offline notice beside the title; conMaestro appends the first word of
     * each class's maestro to its row.
     */
    public boolean sinConexion, conMaestro;
    public List<Kpi> kpis = new ArrayList<>();
    public List<Bar> chart = new ArrayList<>();
    public List<Clase> clases = new ArrayList<>();

    /** Panel que solo muestra un título y un mensaje. */
    public static PanelModel msg(String titulo, String mensaje) {
        PanelModel m = new PanelModel();
        m.titulo = titulo;
        m.mensaje = mensaje;
        return m;
    }

    /**
     * Nested objects use one-letter keys (Kpi v/u/l/c/f, Bar l/v/h, Clase i/f/t/m/g), and fromJson
     * reads the same ones. JSONObject.put rejects NaN or infinite doubles, so a Bar with such a
     * valor makes this method throw.
     */
    public JSONObject toJson() throws Exception {
        JSONObject o = new JSONObject()
                .put("titulo", titulo).put("sub", sub)
                .put("chartTitulo", chartTitulo).put("clasesTitulo", clasesTitulo)
                .put("vacio", vacio).put("extra", extra).put("mensaje", mensaje)
                .put("noLeidas", noLeidas).put("chartColor", chartColor)
                .put("conMaestro", conMaestro);
        JSONArray ka = new JSONArray();
        for (Kpi k : kpis) {
            ka.put(new JSONObject().put("v", k.v).put("u", k.u)
                    .put("l", k.l).put("c", k.color).put("f", k.fecha));
        }
        JSONArray ba = new JSONArray();
        for (Bar b : chart) {
            ba.put(new JSONObject().put("l", b.label).put("v", b.valor).put("h", b.hl));
        }
        JSONArray ca = new JSONArray();
        for (Clase c : clases) {
            ca.put(new JSONObject().put("i", c.inicio).put("f", c.fin)
                    .put("t", c.titulo).put("m", c.maestro).put("g", c.meet));
        }
        return o.put("kpis", ka).put("chart", ba).put("clases", ca);
    }

    public static PanelModel fromJson(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        PanelModel m = new PanelModel();
        m.titulo = o.optString("titulo");
        m.sub = o.optString("sub");
        m.chartTitulo = o.optString("chartTitulo");
        m.clasesTitulo = o.optString("clasesTitulo");
        m.vacio = o.optString("vacio");
        m.extra = o.optString("extra");
        m.mensaje = o.optString("mensaje");
        // Missing numeric keys become 0, except chartColor, which defaults to CYAN.
        m.noLeidas = o.optInt("noLeidas");
        m.chartColor = o.optInt("chartColor", CYAN);
        m.conMaestro = o.optBoolean("conMaestro");
        JSONArray ka = o.optJSONArray("kpis");
        JSONArray ba = o.optJSONArray("chart");
        JSONArray ca = o.optJSONArray("clases");
        // Each array is optional and a missing one leaves its list empty, while an element that is
        // not an object makes getJSONObject throw.
        for (int i = 0; ka != null && i < ka.length(); i++) {
            JSONObject k = ka.getJSONObject(i);
            Kpi kp = new Kpi(k.optString("v"), k.optString("u"),
                    k.optString("l"), k.optInt("c"));
            // An absent "f" gives 0, which turns the countdown off for this card.
            kp.fecha = k.optLong("f");
            m.kpis.add(kp);
        }
        for (int i = 0; ba != null && i < ba.length(); i++) {
            JSONObject b = ba.getJSONObject(i);
            // optDouble returns NaN when "v" is missing.
            m.chart.add(new Bar(b.optString("l"), b.optDouble("v"), b.optBoolean("h")));
        }
        for (int i = 0; ca != null && i < ca.length(); i++) {
            JSONObject c = ca.getJSONObject(i);
            Clase cl = new Clase();
            cl.inicio = c.optLong("i");
            cl.fin = c.optLong("f");
            cl.titulo = c.optString("t");
            cl.maestro = c.optString("m");
            cl.meet = c.optString("g");
            m.clases.add(cl);
        }
        return m;
    }
}
