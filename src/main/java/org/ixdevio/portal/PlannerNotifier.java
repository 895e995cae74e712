package org.ixdevio.portal;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Programa/recablea las alarmas del planner.
 *
 * - Clases recurrentes: aviso X min antes.
 * - Tareas/exámenes: el día 'hasta' (a la hora indicada o 8:00) + 18:00 del día anterior como repaso.
 * - Recordatorios ligeros: solo el mismo día.
 * - Si es un EXAMEN, el aviso vespertino sugiere una asesoría en la app.
 * - Cada noche a las 00:05 se re-programa el siguiente día.
 *
 * Los códigos se guardan en SharedPreferences para poder cancelar con precisión.
 * Usa setAndAllowWhileIdle y, si falla, set.
 */
public class PlannerNotifier {

    static final String CANAL = "planner";
    static final String ACCION = "org.ixdevio.portal.PLANNER_ALARMA";

    /** PendingIntent determinista por código (permite cancelar sin poseer el intent). */
    private static PendingIntent pi(Context c, int code, String t, String b, String ruta) {
        // The data URI makes each code a distinct intent, and the request code is the same code.
        // That is how the cancel pass can match an alarm by its code alone.
        Intent i = new Intent(c, PlannerAlarmReceiver.class)
                .setAction(ACCION)
                .setData(Uri.parse("hartplanner://alarma/" + code));
        // The cancel pass passes null for t and gets no extras. Extras play no part in intent
        // matching, so cancellation still hits the stored alarm.
        if (t != null) i.putExtra("t", t).putExtra("b", b).putExtra("r", ruta);
        return PendingIntent.getBroadcast(c, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void crearCanal(Context c) {
        // Notification channels exist only from API 26. On older versions nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CANAL, "Recordatorios del planner",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Clases, tareas y exámenes que anotaste en tu planner");
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** Cancela TODAS las alarmas previas (por registro) y programa las
     *  próximas ocurrencias. Seguro de llamar repetidamente. */
    public static synchronized void reschedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = c.getSharedPreferences("hart_planner_alarms", Context.MODE_PRIVATE);

        // 1) Cancelar previas
        for (String cs : prefs.getStringSet("codes", new HashSet<>())) {
            try {
                // A stored code that fails to parse or cancel is skipped, so one bad entry doesn't
                // stop the rest.
                am.cancel(pi(c, Integer.parseInt(cs), null, null, null));
            } catch (Exception ignored) {}
        }

        // 2) Programar nuevas
        Set<String> codes = new HashSet<>();
        PlannerData d = PlannerData.load(c);
        long ahora = System.currentTimeMillis();
        // Warning alarms take codes from 1000 upward. The daily resched uses request code 7 with
        // its own URI, so it never collides with them.
        int code = 1000;

        // --- Clases recurrentes ---
        if (d.avisoClase > 0) {
            for (PlannerData.Occ o : d.proximasClases(ahora, 8)) {
                // For example, avisoClase 10 puts the alarm 600,000 ms before o.ini.
                long aviso = o.ini - d.avisoClase * 60_000L;
                // Past times are skipped. After more than 400 registered codes, every later entry
                // is skipped too.
                if (aviso <= ahora || codes.size() > 400) continue;
                String sub = o.hIni + "–" + o.hFin
                        + (o.hart ? " · Hart Academy" + (o.maestro.isEmpty() ? "" : " · " + o.maestro) : "")
                        + (o.aula.isEmpty() ? "" : " · " + o.aula);
                set(am, aviso, pi(c, code, (o.hart ? "" : "📚 ") + o.nombre + " en " + d.avisoClase + " min",
                        sub, "planner.html#horario"));
                codes.add(String.valueOf(code)); code++;
            }
        }

        // --- Tareas y exámenes ---
        if (d.avisoTareas) {
            for (PlannerData.Tarea t : d.pendientes()) {
                // Only tasks from today (0) through 14 days ahead are scheduled. Past-due tasks
                // are left out.
                if (fueraDeVentana(t) || codes.size() > 400) continue; // ventana de 14 días
                Calendar fd = PlannerData.parseFecha(t.fecha);
                String tipoTxt = t.tipo.equals("examen") ? "🧪 Examen"
                        : (t.tipo.equals("recordatorio") ? "🔔 Recordatorio" : "📝 Tarea");
                String mat = d.nombre(t.materiaId);
                String cuerpo = t.titulo + (mat.isEmpty() ? "" : " · " + mat);

                // Aviso del día a la hora indicada (o 8:00)
                long cuando = PlannerData.atTime(fd, t.hora, 8, 0);
                if (cuando > ahora) {
                    set(am, cuando, pi(c, code, tipoTxt + " para hoy" + (t.hora.isEmpty() ? "" : " a las " + t.hora),
                            cuerpo, "planner.html#agenda"));
                    codes.add(String.valueOf(code)); code++;
                }
                // Vespertino del día anterior 18:00 (solo tareas/exámenes, no recordatorios)
                if (!t.tipo.equals("recordatorio")) {
                    // The clone keeps fd unchanged. Going back one day also rolls across month and
                    // year boundaries.
                    Calendar ayer = (Calendar) fd.clone(); ayer.add(Calendar.DAY_OF_YEAR, -1);
                    long ve = PlannerData.atTime(ayer, "18:00", 18, 0);
                    if (ve > ahora) {
                        String msg = cuerpo;
                        if (t.tipo.equals("examen")) {
                            // Oferta de asesoría cuando es examen
                            msg += "\n💬 ¿Quieres repasar con un asesor Hart? Agenda una asesoría en la app.";
                        }
                        set(am, ve, pi(c, code, tipoTxt + " para mañana", msg, "planner.html#agenda"));
                        codes.add(String.valueOf(code)); code++;
                    }
                }
            }
        }
        // The set is saved only after scheduling, so the next call cancels exactly these alarms.
        prefs.edit().putStringSet("codes", codes).apply();

        // 3) Re-programación diaria 00:05.
        //    URI "resched" y extra propios la distinguen de las alarmas-aviso.
        Calendar man = Calendar.getInstance();
        // For example, a call at 15:30 lands on 00:05:00 the next day. Milliseconds are left as
        // they were.
        man.add(Calendar.DAY_OF_YEAR, 1); man.set(Calendar.HOUR_OF_DAY, 0);
        man.set(Calendar.MINUTE, 5); man.set(Calendar.SECOND, 0);
        Intent ri = new Intent(c, PlannerAlarmReceiver.class)
                .setAction(ACCION)
                .setData(Uri.parse("hartplanner://resched"))
                .putExtra("resched", true);
        set(am, man.getTimeInMillis(),
                PendingIntent.getBroadcast(c, 7, ri,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static boolean fueraDeVentana(PlannerData.Tarea t) {
        int dh = PlannerData.diasHasta(t.fecha);
        return dh < 0 || dh > 14;
    }

    private static void set(AlarmManager am, long at, PendingIntent pi) {
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception e) {
            // If the idle-allowing call throws, a plain set is used with the same time and intent.
            am.set(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }
}
