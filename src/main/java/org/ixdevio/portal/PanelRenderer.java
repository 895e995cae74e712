/*
 * Paints a PanelModel into a new ARGB bitmap of the requested pixel size, scaling every dp measure
 * by the given density. render creates a one-shot renderer whose canvas and two paints are reused
 * by every drawing helper, so each helper sets the paint state it needs before drawing. draw
 * paints the rounded gradient background, then either a wrapped message or a header (unread badge,
 * offline notice, ellipsized title). After the header it uses one of three layouts chosen by modo:
 * small (next-class card plus one KPI), medium (two stacked KPIs beside a class list), or any
 * other value (KPI row, optional bar chart, class list, footer).
 */
package org.ixdevio.portal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.List;

/**
 * Dibuja el panel sobre un Canvas y lo devuelve como Bitmap.
 */
public class PanelRenderer {
    /**
     * draw compares modo only with SMALL and MEDIUM, so LARGE and any other string get the full
     * layout.
     */
    public static final String SMALL = "small", MEDIUM = "medium", LARGE = "large";

    private final Canvas canvas;
    /**
     * Shared by text and measure, which both set typeface and size on every call, so a width
     * measured here reflects the arguments passed rather than earlier calls.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Carries the background gradient shader while draw paints the background; rect clears that
     * shader before each plain fill.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private PanelRenderer(Canvas canvas, float density) {
        this.canvas = canvas;
        this.density = density;
    }

    /**
     * Converts dp to pixels; for example, 12dp at density 2.0 is 24px. All layout numbers below
     * are dp values passed through this.
     */
    private float scale(float dp) {
        return dp * density;
    }

    private static final int CARD = Color.argb(26, 255, 255, 255);
    private static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    private static final Typeface MED = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface REG = Typeface.create("sans-serif", Typeface.NORMAL);

    /**
     * modo must be non-null because draw calls equals on it, and widthPx and heightPx must be
     * positive for Bitmap.createBitmap.
     */
    public static Bitmap render(PanelModel model, String modo, int widthPx, int heightPx,
                                float density) {
        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        new PanelRenderer(new Canvas(bitmap), density)
                .draw(model, modo, widthPx, heightPx);
        return bitmap;
    }

    private void rect(float l, float t, float r, float b, float dpRadius, int color) {
        // Without clearing the shader, fills after the background would keep painting the gradient
        // instead of the given color.
        fillPaint.setShader(null);
        fillPaint.setColor(color);
        canvas.drawRoundRect(new RectF(l, t, r, b), scale(dpRadius), scale(dpRadius),
                fillPaint);
    }

    /** Dibuja texto, truncándolo con … si se indica ancho máximo; devuelve el ancho medido. */
    private float text(String content, float x, float baseline, float dpSize, int color,
                       Typeface typeface, float maxWidthPx, boolean centered) {
        String shown = content;
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(scale(dpSize));
        textPaint.setColor(color);
        // A non-positive maxWidthPx draws the full string; otherwise TextUtils.ellipsize cuts it
        // to fit and adds a trailing ellipsis.
        if (maxWidthPx > 0) {
            shown = TextUtils.ellipsize(content, textPaint, maxWidthPx,
                    TextUtils.TruncateAt.END).toString();
        }
        float width = textPaint.measureText(shown, 0, shown.length());
        // Centering splits the space left over inside maxWidthPx evenly on both sides of the
        // measured text.
        float drawX = centered ? x + (maxWidthPx - width) / 2f : x;
        canvas.drawText(shown, 0, shown.length(), drawX, baseline, textPaint);
        // Callers use the returned width to place a unit directly after a value.
        return width;
    }

    private float measure(String content, float dpSize, Typeface typeface) {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(scale(dpSize));
        return textPaint.measureText(content);
    }

    private void draw(PanelModel m, String modo, int widthPx, int heightPx) {
        float width = widthPx, height = heightPx;
        // A diagonal gradient runs from BG2 at the top-left to BG1 at the bottom-right, filled
        // into a 22dp rounded rectangle.
        fillPaint.setShader(new LinearGradient(0, 0, width, height,
                PanelModel.BG2, PanelModel.BG1, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), scale(22), scale(22),
                fillPaint);
        fillPaint.setShader(null);

        float pad = scale(12), cx = pad, cw = width - pad * 2;
        // A non-empty mensaje replaces the whole panel with the title and the message, which
        // StaticLayout wraps to the content width; nothing else is drawn.
        if (!m.mensaje.isEmpty()) {
            text(m.titulo, cx, pad + scale(15), 15, PanelModel.TXT, BOLD, cw, false);
            textPaint.setTypeface(REG);
            textPaint.setTextSize(scale(12));
            textPaint.setColor(PanelModel.MUT);
            StaticLayout layout = StaticLayout.Builder.obtain(
                    m.mensaje, 0, m.mensaje.length(), textPaint, (int) cw).build();
            canvas.save();
            // StaticLayout draws from the canvas origin, so the canvas is shifted to the text
            // position and restored afterwards.
            canvas.translate(cx, pad + scale(30));
            layout.draw(canvas);
            canvas.restore();
            return;
        }

        boolean small = modo.equals(SMALL);
        float tituloSize = small ? 13 : 15;
        // right: borde derecho del contenido; tituloRight: límite del título tras los avisos
        float right = cx + cw, tituloRight = right, cur = pad;
        // Header items go right to left: the badge takes the right edge and the offline notice
        // sits to its left. Each one shrinks tituloRight by its width plus a 6dp gap, so the title
        // ellipsizes before reaching them.
        if (m.noLeidas > 0) {
            String badge = "🔔 " + m.noLeidas;
            float badgeW = measure(badge, 10, BOLD) + scale(12);
            float badgeX = right - badgeW, badgeH = scale(17);
            rect(badgeX, cur, right, cur + badgeH, 8, PanelModel.RED);
            text(badge, badgeX + scale(6), cur + scale(12.5f), 10, Color.parseColor("#3B0D0D"),
                    BOLD, 0, false);
            tituloRight -= badgeW + scale(6);
        }
        if (m.sinConexion) {
            float w = measure("sin conexión", 9, REG);
            text("sin conexión", tituloRight - w, cur + scale(12), 9, PanelModel.AMB, REG, 0, false);
            tituloRight -= w + scale(6);
        }
        text(m.titulo, cx, cur + scale(tituloSize + 2), tituloSize, PanelModel.TXT, BOLD,
                tituloRight - cx, false);
        cur += scale(tituloSize + 6);

        // Panels shorter than 150dp skip the subtitle and use the smaller gap, leaving more height
        // for the content below.
        boolean chartHueco = height >= scale(150);
        if (!small && chartHueco) {
            text(m.sub, cx, cur + scale(10), 10.5f, PanelModel.MUT, REG, cw, false);
            cur += scale(15);
        }
        cur += scale(small || !chartHueco ? 4 : 6);

        float bottom = height - pad; // límite común de las columnas
        // The first list entry is taken as the next class.
        PanelModel.Clase siguiente = m.clases.isEmpty() ? null : m.clases.get(0);

        if (small) {
            float siguienteH = scale(62);
            rect(cx, cur, right, cur + siguienteH, 12, CARD);
            text("Siguiente clase", cx + scale(9), cur + scale(16), 9.5f, PanelModel.MUT, MED,
                    cw - scale(18), false);
            if (siguiente != null) {
                int color = siguiente.meet.isEmpty() ? PanelModel.TXT : PanelModel.GRN;
                text(Util.etiqueta(siguiente.inicio), cx + scale(9), cur + scale(35), 17,
                        color, BOLD, cw - scale(18), false);
                text(siguiente.titulo, cx + scale(9), cur + scale(51), 10, PanelModel.TXT, REG,
                        cw - scale(18), false);
            } else {
                text("—", cx + scale(9), cur + scale(38), 17, PanelModel.MUT, BOLD, 0, false);
            }
            cur += siguienteH + scale(6);
            if (!m.kpis.isEmpty()) {
                // The tile takes whatever height is left below the next-class card, up to 46dp.
                float tileH = Math.min(scale(46), bottom - cur);
                tile(cx, cur, cw, tileH, m.kpis.get(0), true);
            }
            return;
        }

        if (modo.equals(MEDIUM)) {
            // The left column gets 38% of the content width, and the class card takes the rest
            // after an 8dp gap.
            float gap = scale(8), leftW = cw * 0.38f;
            float rightX = cx + leftW + gap, rightW = cw - leftW - gap;
            float totalH = bottom - cur;
            float tileH = (totalH - scale(6)) / 2;
            if (m.kpis.size() > 0) tile(cx, cur, leftW, tileH, m.kpis.get(0), true);
            if (m.kpis.size() > 1) tile(cx, cur + tileH + scale(6), leftW, tileH, m.kpis.get(1), true);
            // The row count fits 23dp rows below the card's 30dp header and is clamped to 1..3;
            // for example, a totalH of 120dp gives (120 - 30 + 6) / 23 = 4, which is clamped to 3.
            int filas = Math.max(1, Math.min((int)((totalH - scale(30) + scale(6)) / scale(23)), 3));
            classCard(m, rightX, cur, rightW, totalH, filas, "Próximas clases");
            return;
        }

        float gap = scale(6);
        // Four equal tile widths share the row with three 6dp gaps, even when fewer KPIs exist.
        float tileW = (cw - gap * 3) / 4, tileH = scale(46);
        for (int i = 0; i < 4 && i < m.kpis.size(); i++) {
            tile(cx + i * (tileW + gap), cur, tileW, tileH, m.kpis.get(i), true);
        }
        cur += tileH + scale(8);
        boolean extra = !m.extra.isEmpty();
        float extraH = extra ? scale(16) : 0;
        float dispon = bottom - cur - extraH;
        float claseH = scale(82);
        // The chart gets what remains after reserving 82dp for classes plus an 8dp gap, clamped to
        // 70..115dp. It is dropped if that would leave under 60dp for the class card. For example,
        // dispon 200dp gives 110dp and leaves 82dp; dispon 130dp gives 70dp and leaves only 52dp,
        // so the chart is dropped.
        float chartH = Math.min(scale(115), Math.max(scale(70), dispon - claseH - scale(8)));
        if (dispon - chartH - scale(8) < scale(60)) chartH = 0;
        if (chartH > 0) {
            rect(cx, cur, right, cur + chartH, 14, CARD);
            text(m.chartTitulo, cx + scale(11), cur + scale(19), 10.5f, PanelModel.MUT, MED,
                    cw - scale(22), false);
            bars(m.chart, cx + scale(11), cur + scale(24), cw - scale(22), chartH - scale(30),
                    m.chartColor);
            cur += chartH + scale(8);
        }
        float filaH = scale(23);
        // Rows are counted after the card's header and padding (18 + 13 + 5 = 36dp) and clamped to
        // 1..5 rows of 23dp.
        int filas = Math.max(1, Math.min((int)((bottom - cur - extraH - scale(18) - scale(13) - scale(5)) / filaH), 5));
        classCard(m, cx, cur, cw, bottom - cur - extraH, filas, null);
        if (extra) {
            // The footer sits just above the bottom padding, in the height that was held back as
            // extraH.
            text(m.extra, cx, bottom - scale(3), 9.5f, PanelModel.MUT, REG, cw, false);
        }
    }

    /** Tarjeta KPI; el valor reduce su tamaño hasta caber en el ancho disponible. */
    private void tile(float x, float y, float tw, float th, PanelModel.Kpi k, boolean compacto) {
        rect(x, y, x + tw, y + th, 12, CARD);
        float pad = scale(9), maxW = tw - pad * 2;
        String value = k.v, unit = k.u.isEmpty() ? "" : " " + k.u;
        float size = compacto ? 17 : 22;

        // A positive fecha replaces the value with a countdown: "en curso" once the moment has
        // passed, days and hours when a day or more remains, otherwise hours and minutes. The
        // longer texts start at a smaller size.
        if (k.fecha > 0) {
            long diff = k.fecha - System.currentTimeMillis();
            if (diff <= 0) {
                value = "en curso";
            } else if (diff >= 86400000) {
                // For example, 106,200,000 ms left (one day and 5.5 hours) shows "1 d 5 h",
                // because integer division drops the minutes.
                value = diff / 86400000 + " d " + (diff % 86400000) / 3600000 + " h";
                size = compacto ? 14 : 17;
            } else {
                // For example, 8,100,000 ms left shows "2 h 15 min".
                value = diff / 3600000 + " h " + (diff % 3600000) / 60000 + " min";
                size = compacto ? 15 : 19;
            }
        }
        // Reduce el tamaño (mínimo 9) hasta que valor y unidad quepan
        while (size > 9 && measure(value + unit, size, BOLD) > maxW) size -= 0.5f;

        float labelSize = 9.5f, valueH = scale(size), labelH = scale(labelSize);
        // Centers the value-plus-label block vertically in the tile, using 0.85 of the value
        // height as its ascent to find the baseline; the label's baseline sits 13dp lower.
        float baseline = y + (th - labelH - valueH) / 2 + valueH * 0.85f + scale(1);
        float w = text(value, x + pad, baseline, size, k.color, BOLD, maxW, false);
        if (!unit.isEmpty()) {
            // The unit is drawn at 11dp, starting right after the measured value width, and is not
            // ellipsized.
            text(unit, x + pad + w, baseline, 11, k.color, MED, 0, false);
        }
        text(k.l, x + pad, baseline + scale(13), labelSize, PanelModel.MUT, MED, maxW, false);
    }

    /** Barras con el valor encima y la etiqueta debajo. */
    private void bars(List<PanelModel.Bar> items, float x, float y, float cw, float ch, int colorBase) {
        // n is at least 1 so an empty list does not divide by zero; in that case no bar is drawn.
        int n = Math.max(items.size(), 1);
        float gap = scale(7);
        float bw = (cw - gap * (n - 1)) / n;
        float valueGap = scale(13), labelGap = scale(13);
        float area = ch - valueGap - labelGap;
        // Heights are scaled to the largest value, but never to a maximum below 1, so values all
        // under 1 do not fill the area. For example, with max 10 and a 60dp area, a value of 5 is
        // 30dp tall.
        double max = 1;
        for (PanelModel.Bar b : items) max = Math.max(max, b.valor);
        for (int i = 0; i < items.size(); i++) {
            PanelModel.Bar b = items.get(i);
            float bx = x + i * (bw + gap);
            // Each bar is at least 3dp tall so zero values stay visible, and by bottom-aligns it
            // inside the area.
            float bh = Math.max(scale(3), (float)(b.valor / max) * area);
            float by = y + valueGap + area - bh;
            rect(bx, by, bx + bw, by + bh, 4, b.hl ? PanelModel.TXT : colorBase);
            float tw = measure(b.label, 9, MED);
            // The label is centered under the bar by its measured width and ellipsized to the bar
            // width plus 12dp.
            text(b.label, bx + (bw - tw) / 2, y + ch - scale(2), 9,
                    b.hl ? PanelModel.TXT : PanelModel.MUT, MED, bw + scale(12), false);
            // Only positive values get a number above the bar.
            if (b.valor > 0) {
                // Whole numbers print without a decimal part (4.0 as "4"), while others use
                // Double's default text, such as "2.5".
                String v = b.valor == Math.rint(b.valor) ? String.valueOf((long) b.valor) : String.valueOf(b.valor);
                float vw = measure(v, 9, MED);
                text(v, bx + (bw - vw) / 2, by - scale(3), 9, PanelModel.TXT, MED, 0, false);
            }
        }
    }

    /** Tarjeta con la lista de próximas clases. */
    private void classCard(PanelModel m, float x, float y, float cw, float ch, int filas, String tituloForzado) {
        float r = x + cw;
        rect(x, y, r, y + ch, 14, CARD);
        // Rows start 30dp below the card top and are 23dp apart, matching the row counts computed
        // in draw.
        float pad = scale(11), ty = scale(20), lineH = scale(23), size = 11, dateSize = 9.5f, chipSize = 9.5f;
        String titulo = tituloForzado;
        // A forced title wins; otherwise clasesTitulo is used, or a default when it is empty.
        if (titulo == null) titulo = m.clasesTitulo.isEmpty() ? "Próximas clases" : m.clasesTitulo;
        text(titulo, x + pad, y + ty, 10.5f, PanelModel.MUT, MED, cw - pad * 2, false);
        float top = y + scale(30);
        // With no classes, the card shows vacio, or a default text when it is empty, instead of
        // rows.
        if (m.clases.isEmpty()) {
            String vacio = m.vacio.isEmpty() ? "Sin clases próximas" : m.vacio;
            text(vacio, x + pad, top + scale(12), 11, PanelModel.TXT, REG, cw - pad * 2, false);
            return;
        }
        float cur = top;
        for (int i = 0; i < m.clases.size() && i < filas; i++) {
            PanelModel.Clase cl = m.clases.get(i);
            boolean conMeet = !cl.meet.isEmpty();
            String horaTxt = Util.etiqueta(cl.inicio);
            // The chip is the measured time label plus 12dp; the label starts at x + 17dp, which
            // is the 11dp padding plus 6dp inside the chip.
            float horaWidth = measure(horaTxt, chipSize, MED) + scale(12);
            float chipH = scale(17);
            rect(x + pad, cur, x + pad + horaWidth, cur + chipH, 6, conMeet ? Color.argb(56, 110, 224, 160) : Color.argb(31, 255, 255, 255));
            text(horaTxt, x + scale(17), cur + scale(12.5f), chipSize,
                    conMeet ? PanelModel.GRN : PanelModel.TXT, MED, 0, false);
            // With conMaestro set, only the first space-separated word of maestro is appended
            // after a middle dot.
            String tituloTxt = cl.titulo + (m.conMaestro && !cl.maestro.isEmpty() ? " · " + cl.maestro.split(" ")[0] : "");
            // Rows with a meet link reserve 14dp at the right for the ▶ mark, so the title
            // ellipsizes before reaching it.
            float tituloRight = r - pad - (conMeet ? scale(14) : 0);
            float tituloX = x + pad + horaWidth + scale(7);
            text(tituloTxt, tituloX, cur + scale(12.5f), size, PanelModel.TXT, REG, tituloRight - tituloX, false);
            if (conMeet) {
                text("▶", r - pad - scale(10), cur + scale(12.5f), 10, PanelModel.GRN, BOLD, 0, false);
            }
            cur += lineH;
        }
    }
}
