/*
 * Draws one of three planner widget views into a new ARGB bitmap of the given pixel size. render
 * binds a renderer to a canvas, paints the rounded background, then switches on the kind string,
 * and any kind other than "agenda" or "clases" gets the weekly grid. Layout values are in dp and
 * become pixels through s() with the density passed in. The agenda and upcoming-classes views move
 * a running y downward and stop before a header or row would cross the bottom limit. The week view
 * scales an hour grid to the earliest start and latest end among the classes and this week's Hart
 * events.
 */
package org.ixdevio.portal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Renderiza los 3 widgets del planner (agenda, clases, semana) como bitmap. Toda la medida esta
 * en dp (no px): se multiplica por la densidad AL PINTAR.
 */
public class PlannerRenderer {

    private static final Typeface REG = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface MED = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Same family as MED; only the bold style differs.
     */
    private static final Typeface BOLD = Typeface.create("sans-serif-medium", Typeface.BOLD);

    private final Canvas canvas;
    private final float d; // densidad escala dp -> px
    private final boolean dark;
    private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Resolved once in the constructor from the dark flag and reused by every view.
     */
    final int bg, ink, muted, line, wine, red;

    private PlannerRenderer(Canvas canvas, float d, boolean dark) {
        this.canvas = canvas;
        this.d = d;
        this.dark = dark;
        // The dark background value is also written literally for the [+] glyph and the "Ahora"
        // chip text, so changing it here does not change those.
        bg = dark ? Color.parseColor("#1F1A22") : Color.WHITE;
        ink = Color.parseColor(dark ? "#F2EDF3" : "#1C1B1F");
        muted = Color.parseColor(dark ? "#A59FAD" : "#6B6B76");
        line = Color.parseColor(dark ? "#34303A" : "#ECECF0");
        wine = Color.parseColor(dark ? "#E2C48A" : "#6B1A2D");
        red = Color.parseColor(dark ? "#FF8A80" : "#C62828");
    }

    /**
     * Converts dp to px, e.g. 14dp at density 2.0 gives 28px.
     */
    private float s(float dp) { return dp * d; }

    /** Renderiza un widget. kind: "agenda" | "clases" | "semana". */
    public static Bitmap render(String kind, PlannerData data, int wPx, int hPx, float density, boolean dark) {
        // The bitmap is sized directly in pixels, so wPx and hPx must be positive for createBitmap
        // to succeed.
        Bitmap out = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
        PlannerRenderer r = new PlannerRenderer(new Canvas(out), density, dark);
        r.fondo(wPx, hPx);
        // A string switch throws on a null kind; every other unknown value falls to the week view.
        switch (kind) {
            case "agenda": r.agenda(data, wPx, hPx); break;
            case "clases": r.clases(data, wPx, hPx); break;
            default: r.semana(data, wPx, hPx); break;
        }
        return out;
    }

    /* ------------------------------ primitivos ------------------------------ */

    private void rect(float l, float t, float r, float b, float radiusDp, int color) {
        p.setColor(color);
        // Coordinates are already pixels; only the corner radius is converted from dp.
        canvas.drawRoundRect(new RectF(l, t, r, b), s(radiusDp), s(radiusDp), p);
    }

    /** Dibuja texto con el borde izquierdo en x; devuelve el ancho usado (px). */
    private float text(String str, float x, float baseline, float sp, int color, Typeface tf, float maxWidth) {
        tp.setTypeface(tf);
        tp.setTextSize(s(sp));
        tp.setColor(color);
        CharSequence out = str;
        if (maxWidth > 0) {
            out = TextUtils.ellipsize(str, tp, maxWidth, TextUtils.TruncateAt.END);
        }
        canvas.drawText(out, 0, out.length(), x, baseline, tp);
        return tp.measureText(out, 0, out.length());
    }

    /**
     * Leaves the typeface and size set on the shared TextPaint, and does not change its color.
     */
    private float measure(String str, float sp, Typeface tf) {
        tp.setTypeface(tf);
        tp.setTextSize(s(sp));
        return tp.measureText(str);
    }

    private void fondo(int wPx, int hPx) {
        rect(0, 0, wPx, hPx, 22, bg);
        // borde sutil, solo en tema claro
        if (!dark) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(s(1));
            p.setColor(line);
            // The outline is inset by half its 1dp stroke so the whole line stays inside the
            // bitmap instead of half of it being clipped at the edges.
            canvas.drawRoundRect(new RectF(s(0.5f), s(0.5f), wPx - s(0.5f), hPx - s(0.5f)),
                    s(22), s(22), p);
            // p is shared by every fill call, so the style must go back to FILL after the stroke.
            p.setStyle(Paint.Style.FILL);
        }
    }

    private static String fmt(String pattern, Date d) {
        // A new formatter is built on each call, so no formatter instance is shared between calls.
        return new SimpleDateFormat(pattern, Util.MX).format(d);
    }

    static String diaLabel(long fecha) {
        // Rounding the gap between the two day starts turns it into whole days even when it is not
        // an exact multiple of 24 hours, e.g. 23 hours gives 0.958, which rounds to 1.
        long diff = Math.round((Util.dayStart(fecha) - Util.dayStart(System.currentTimeMillis())) / 86400000.0);
        if (diff == 0) return "Hoy";
        if (diff == 1) return "Mañana";
        // Past days and days two or more ahead use the abbreviated date with its periods removed.
        return fmt("EEE d MMM", new Date(fecha)).replace(".", "");
    }

    private void vacio(String emoji, String sub, int wPx, int hPx) {
        tp.setTypeface(REG);
        tp.setTextSize(s(34));
        tp.setColor(ink);
        // The emoji is centered horizontally, with its baseline 4dp above the middle.
        canvas.drawText(emoji, wPx / 2f - tp.measureText(emoji) / 2f, hPx / 2f - s(4), tp);
        float sw = measure(sub, 12.5f, REG);
        // The subtitle is centered but kept at least 14dp from the left edge and cut to the width
        // minus 28dp, so long text starts at the margin.
        text(sub, Math.max(s(14), wPx / 2f - sw / 2f), hPx / 2f + s(22), 12.5f, muted, REG, wPx - s(28));
    }

    /* ------------------------------ AGENDA ------------------------------ */

    private void agenda(PlannerData data, int wPx, int hPx) {
        float pad = s(14);
        List<PlannerData.Tarea> tareas = data.pendientes();
        float y = pad;
        text("Agenda", pad, y + s(15), 17, ink, BOLD, 0);
        if (!tareas.isEmpty()) {
            // 1 gives "1 pendiente" and 3 gives "3 pendientes".
            String c = tareas.size() + (tareas.size() == 1 ? " pendiente" : " pendientes");
            float cw = measure(c, 11.5f, REG);
            // Right-aligned by starting the measured width before the right padding.
            text(c, wPx - pad - cw, y + s(15), 11.5f, muted, REG, 0);
        }
        y += s(30);

        if (tareas.isEmpty()) {
            // data.vacio() picks the first-use hint over the all-done message.
            vacio(data.vacio() ? "🎒" : "🎉", data.vacio() ? "Abre tu planner y agrega tu primera tarea"
                    : "Sin tareas pendientes", wPx, hPx);
            return;
        }

        float limite = hPx - pad - s(2);
        String ultimoGrupo = null;
        for (PlannerData.Tarea t : tareas) {
            // Inside this loop d is the day count, not the density field; s() still reads the
            // field. A negative value means the task is overdue.
            int d = PlannerData.diasHasta(t.fecha);
            // Relative labels cover days up to 6, e.g. d = 3 gives "En 3 días". From 7 days on the
            // label is null and the header shows the formatted date instead.
            String grupo = d < 0 ? "Atrasadas" : d == 0 ? "Hoy" : d == 1 ? "Mañana"
                    : d < 7 ? "En " + d + " días" : null;
            String sub = fmt("EEE d MMM", PlannerData.parseFecha(t.fecha).getTime())
                    .replace(".", "");
            String precap = grupo != null ? grupo : sub;
            // All overdue tasks share the key "atr", so they form one red group whatever their
            // dates. The others are grouped by the raw fecha string, and only consecutive tasks
            // with the same key share a header.
            String key = d < 0 ? "atr" : t.fecha;
            boolean nuevoGrupo = !key.equals(ultimoGrupo);
            if (nuevoGrupo) {
                // A header takes 15dp + 7dp = 22dp, and it is only drawn if one 44dp row also fits
                // under it.
                if (y + s(22) + s(44) > limite) break; // sin espacio para encabezado + 1 fila
                y += s(15);
                int cap = d < 0 ? red : wine;
                float w = text(precap, pad, y, 12.5f, cap, BOLD, 0);
                // The date is added 8dp after the header only when the header is a relative word;
                // overdue headers and plain-date headers show no second part.
                if (d >= 0 && grupo != null) text(sub, pad + w + s(8), y, 11.5f, muted, REG, 0);
                y += s(7);
            }
            if (y + s(44) > limite) break; // la fila no cabe: no se dibuja cortada
            // fila
            float rightLimit = wPx - pad * 2 - s(22);
            // Rows starting within 80dp of the bottom lose another 58dp of text width.
            boolean masBtn = y > hPx - s(80); // toca el FAB que se encima al ultimo renglon
            float textW = rightLimit - (masBtn ? s(58) : 0);

            p.setColor(data.color(t.materiaId));
            canvas.drawCircle(pad + s(6), y + s(14), s(5), p);
            // The prefix is chosen by comparing tipo with equals, so tipo must not be null.
            text((t.tipo.equals("examen") ? "🧪 " : t.tipo.equals("recordatorio") ? "🔔 " : "") + t.titulo,
                    pad + s(22), y + s(18), 14.5f, ink, MED, textW);
            String mat = data.nombre(t.materiaId);
            // With subject "Física" and time "10:00" this gives "Física · 10:00". Overdue rows add
            // " · " and the date, or only the date when both parts are empty.
            String det = (mat.isEmpty() ? "" : mat).concat(t.hora.isEmpty() ? ""
                    : (mat.isEmpty() ? "" : " · ") + t.hora) + (d < 0 ? (mat.isEmpty() && t.hora.isEmpty() ? "" : " · ") + sub : "");
            if (!det.isEmpty()) text(det, pad + s(22), y + s(34), 11.5f, d < 0 ? red : muted, REG, textW);
            p.setColor(line);
            // A hairline separator 0.8dp tall at the bottom of the 44dp row, starting at the text
            // indent.
            canvas.drawRect(pad + s(22), y + s(42), wPx - pad, y + s(42.8f), p);
            y += s(44);
            // The key is stored only after a row is drawn, so a header skipped by a break is never
            // counted as shown.
            ultimoGrupo = key;
        }

        // [+] al final
        float cx = wPx - s(36), cy = hPx - s(36);
        p.setColor(wine);
        canvas.drawCircle(cx, cy, s(22), p);
        p.setColor(dark ? Color.parseColor("#1F1A22") : Color.WHITE);
        // This stroke width stays set on the shared paint for later calls.
        p.setStrokeWidth(s(2.4f));
        canvas.drawLine(cx - s(8), cy, cx + s(8), cy, p);
        canvas.drawLine(cx, cy - s(8), cx, cy + s(8), p);
    }

    /* --------------------------- PROXIMAS CLASES --------------------------- */

    private void clases(PlannerData data, int wPx, int hPx) {
        float pad = s(14);
        // A single now is used for both the query and the minute chips, so the two agree.
        long now = System.currentTimeMillis();
        float y = pad;
        text("Próximas clases", pad, y + s(15), 17, ink, BOLD, 0);
        y += s(30);
        List<PlannerData.Occ> occs = data.proximasClases(now, 8);
        if (occs.isEmpty()) {
            vacio("🗓️", data.horario.isEmpty() ? "Arma tu horario en el planner" : "Sin clases próximas", wPx, hPx);
            return;
        }

        float limite = hPx - pad;
        String ultimoGrupo = null;
        for (PlannerData.Occ o : occs) {
            // Rows are grouped by the day label ("Hoy", "Mañana" or a date), and consecutive rows
            // with the same label share one header.
            String cap = diaLabel(o.ini);
            if (!cap.equals(ultimoGrupo)) {
                if (y + s(22) + s(44) > limite) break; // sin espacio para encabezado + 1 fila
                text(cap, pad, y + s(15), 12.5f, wine, BOLD, 0);
                y += s(22);
            }
            if (y + s(44) > limite) break; // la fila no cabe: no se dibuja cortada
            float w = wPx - pad * 2;
            // A 4dp colored bar on the left of the row.
            rect(pad, y + s(2), pad + s(4), y + s(38), 2, o.color);
            // chip de minutos
            long min = (o.ini - now) / 60000;
            boolean ahora = o.ini <= now && o.fin > now;
            // 0 minutes shows "en 1 min" because of the max, 95 gives "en 1 h 35 min", and 180 or
            // more gives no chip. A class already under way shows "Ahora".
            String chip = ahora ? "Ahora" : min < 60 ? "en " + Math.max(1, min) + " min"
                    : min < 180 ? "en " + (min / 60) + " h " + (min % 60) + " min" : "";
            // The chip is its text plus 9dp on each side; the text is drawn at cx + 9dp.
            float chipW = chip.isEmpty() ? 0 : measure(chip, 11, BOLD) + s(18);
            // The name and detail lines are cut so they end 6dp before the chip.
            float maxNombre = w - s(14) - chipW - s(6);
            text(o.nombre, pad + s(14), y + s(17), 14.5f, ink, BOLD, maxNombre);
            // The teacher is shown only for Hart occurrences that have a non-empty teacher name.
            text(o.hIni + "–" + o.hFin + (o.hart && !o.maestro.isEmpty() ? " · " + o.maestro : "")
                    + (o.aula.isEmpty() ? "" : " · " + o.aula), pad + s(14), y + s(34), 11.5f, muted, REG, maxNombre);
            if (!chip.isEmpty()) {
                float cx = wPx - pad - chipW;
                rect(cx, y + s(8), cx + chipW, y + s(28), 10, ahora ? wine
                        : Color.parseColor(dark ? "#34303A" : "#F1EDF2"));
                text(chip, cx + s(9), y + s(22), 11, ahora ? (dark ? Color.parseColor("#1F1A22")
                        : Color.WHITE) : ink, BOLD, 0);
            }
            y += s(44);
            ultimoGrupo = cap;
        }
        // aviso de asesoría al final
        if (y + s(2) < hPx - s(26)) {
            text("🐺 ¿Necesitas ayuda? Agenda una asesoría", pad, hPx - s(12), 10.5f, muted, REG, wPx - pad * 2);
        }
    }

    /* ------------------------------- SEMANA ------------------------------- */

    private void semana(PlannerData data, int wPx, int hPx) {
        float pad = s(12);
        float y = pad;
        text("Horario", pad + s(2), y + s(15), 17, ink, BOLD, 0);
        y += s(26);

        // Returns early when there are neither classes nor any Hart events at all.
        if (data.horario.isEmpty() && data.hart.isEmpty()) { vacio("🗓️", "Arma tu horario en el planner", wPx, hPx); return; }

        // rango: el MENOR inicio y el MAYOR fin entre TODAS las clases y TODOS los dias
        int minutoMin = 24 * 60, minutoMax = 0, maxDia = 4;
        for (PlannerData.Clase c : data.horario) {
            // A time that cannot be parsed counts as minute 0 and pulls the range down to
            // midnight.
            minutoMin = Math.min(minutoMin, mins(c.ini));
            minutoMax = Math.max(minutoMax, mins(c.fin));
            for (int dy : c.dias) maxDia = Math.max(maxDia, dy);
        }
        // las asesorias Hart tambien entran en el rango (minuto a minuto), pero solo
        // las que caen dentro de la semana visible; las demas se ignoran.
        long inicioSemanaMs = lunesMs(), finSemanaMs = inicioSemanaMs + 7 * 86400000L;
        ArrayList<PlannerData.HartEv> hartSem = new ArrayList<>();
        for (PlannerData.HartEv he : data.hart) {
            if (he.ini < inicioSemanaMs || he.ini >= finSemanaMs) continue;
            hartSem.add(he);
            Calendar d1 = cal(he.ini), d2 = cal(he.fin);
            int mI = d1.get(Calendar.HOUR_OF_DAY) * 60 + d1.get(Calendar.MINUTE);
            int mF = d2.get(Calendar.HOUR_OF_DAY) * 60 + d2.get(Calendar.MINUTE);
            if (mF == 0) mF = 24 * 60;
            minutoMin = Math.min(minutoMin, mI); minutoMax = Math.max(minutoMax, mF);
            // (DAY_OF_WEEK + 5) % 7 maps the Calendar constants so that Monday is 0 and Sunday is
            // 6.
            maxDia = Math.max(maxDia, (d1.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        }
        // Hart events exist, but none fall in this week, and there are no classes.
        if (data.horario.isEmpty() && hartSem.isEmpty()) {
            vacio("🗓️", "Sin clases esta semana", wPx, hPx); return;
        }
        int hStart = minutoMin / 60;
        // The range is widened to whole hours, e.g. 7:30–13:10 gives minutes 450 and 790, so
        // hStart is 7 and hEnd is (790 + 59) / 60 = 14.
        int hEnd = (minutoMax + 59) / 60;
        // Gives 5 to 7 columns.
        int cols = maxDia + 1;

        float labelW = s(30);
        float headH = s(20);
        float colW = (wPx - pad * 2 - labelW) / cols;
        float gridTop = y + headH;
        // Pixels per hour; the max keeps the divisor at least 1 when the range collapses to a
        // single hour mark.
        float hh = (hPx - gridTop - pad) / Math.max(1, hEnd - hStart);
        String[] dias = {"L", "M", "M", "J", "V", "S", "D"};
        // On a weekend with only five columns, no column matches, so none is highlighted.
        int hoyDow = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;

        // columna de HOY: fondo suave discreto (marca visual sin llamar la atencion)
        for (int dIdx = 0; dIdx < cols; dIdx++) {
            float x0 = pad + labelW + dIdx * colW;
            if (dIdx == hoyDow) rect(x0, y + headH, x0 + colW, y + headH + (hPx - gridTop - pad), 6,
                    Color.parseColor(dark ? "#2A2430" : "#F6F2F7"));
            float w = measure(dias[dIdx], 11.5f, BOLD);
            text(dias[dIdx], x0 + (colW - w) / 2, y + s(14), 11.5f, dIdx == hoyDow ? wine : muted, BOLD, 0);
        }
        // The loop includes hEnd, so a range from 7 to 14 draws 8 lines.
        for (int h = hStart; h <= hEnd; h++) {
            float hy = y + headH + (h - hStart) * hh;
            p.setColor(line);
            canvas.drawRect(pad + labelW, hy, wPx - pad, hy + s(0.7f), p);
            text(String.valueOf(h), pad, hy + s(4), 9.5f, muted, REG, 0);
        }
        for (PlannerData.Clase c : data.horario) {
            for (int dd : c.dias) {
                float x1 = pad + labelW + dd * colW + s(1.5f);
                float x2 = x1 + colW - s(3);
                // The block's top is its offset in hours from hStart, e.g. 8:30 with hStart 7
                // gives 90 / 60 = 1.5 hour heights down.
                float y1 = gridTop + (mins(c.ini) - hStart * 60) / 60f * hh + s(1);
                float y2 = gridTop + (mins(c.fin) - hStart * 60) / 60f * hh - s(1);
                rect(x1, y1, x2, y2, 6, data.color(c.materiaId));
                String nombre = data.nombre(c.materiaId);
                // The name is drawn only when the block is taller than 16dp.
                if (y2 - y1 > s(16)) text(nombre, x1 + s(4), y1 + s(12), 9.5f, PlannerData.textoSobre(data.color(c.materiaId)), BOLD, colW - s(10));
            }
        }
        // asesorias Hart de la semana, con su propio color
        for (PlannerData.HartEv he : hartSem) {
            Calendar d1 = cal(he.ini), d2 = cal(he.fin);
            int dIdx = (d1.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            if (dIdx >= cols) continue;
            int mI = d1.get(Calendar.HOUR_OF_DAY) * 60 + d1.get(Calendar.MINUTE);
            int mF = d2.get(Calendar.HOUR_OF_DAY) * 60 + d2.get(Calendar.MINUTE);
            if (mF == 0) mF = 24 * 60; // termina a la medianoche del mismo dia
            float x1 = pad + labelW + dIdx * colW + s(1.5f);
            float x2 = x1 + colW - s(3);
            float y1 = gridTop + (mI - hStart * 60) / 60f * hh + s(1);
            float y2 = gridTop + (mF - hStart * 60) / 60f * hh - s(1);
            int c = data.colorHart();
            rect(x1, y1, x2, y2, 6, c);
            if (y2 - y1 > s(16)) text("🐺 Hart", x1 + s(4), y1 + s(12), 9.5f, PlannerData.textoSobre(c), BOLD, colW - s(10));
        }
    }

    private static Calendar cal(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    /**
     * Today's midnight moved back to Monday, e.g. on a Wednesday DAY_OF_WEEK is 4, (4 + 5) % 7 =
     * 2, so it goes back 2 days.
     */
    private static long lunesMs() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return c.getTimeInMillis();
    }

    /**
     * "08:45" gives 525. A missing part, non-numeric text or null input all return 0.
     */
    private static int mins(String hhmm) { try { String[] q = hhmm.split(":"); return Integer.parseInt(q[0]) * 60 + Integer.parseInt(q[1]); } catch (Exception e) { return 0; } }
}
