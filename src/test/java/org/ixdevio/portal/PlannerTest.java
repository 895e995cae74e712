/*
 * Checks reminder alarms built by PlannerNotifier from a saved planner, the alarm's notification
 * and rescheduling, the HartClases cache of portal classes and the boot receiver, reading alarms
 * through Robolectric's ShadowAlarmManager. Reminder alarms are told apart by a "t" title extra,
 * and the rescheduling alarm by a true "resched" extra. Expected times come from a(), in the
 * device's zone, so every check follows local midnight.
 */
package org.ixdevio.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import portalstub.PortalServer;

/** Planner reminders, the portal classes cache and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class PlannerTest {
  PortalServer portal;
  Context ctx = Host.ctx();
  ShadowAlarmManager am = shadowOf(ctx.getSystemService(AlarmManager.class));

  @Before public void arrancar() {
    Host.soloPorNombre();
    portal = Host.portal();
  }
  @After public void parar() { portal.stop(); }

  /**
   * Local epoch ms at h:m, dias days from today; a(1, 8, 50) is 08:50 tomorrow.
   */
  static long a(int dias, int h, int m) {
    return LocalDate.now().plusDays(dias).atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /** The reminder's title and body, as PlannerAlarmReceiver will show them. */
  static String titulo(ScheduledAlarm x) {
    // Title and body travel as "t" and "b" extras on the PendingIntent's saved intent.
    return shadowOf(x.operation).getSavedIntent().getStringExtra("t");
  }

  static String cuerpo(ScheduledAlarm x) {
    return shadowOf(x.operation).getSavedIntent().getStringExtra("b");
  }

  /**
   * Keeps only alarms whose intent carries a "t" title, the reminders.
   */
  List<ScheduledAlarm> avisos() {
    return am.getScheduledAlarms().stream()
        .filter(x -> shadowOf(x.operation).getSavedIntent().hasExtra("t")).collect(Collectors.toList());
  }

  /**
   * First reminder with exactly this title; the test fails naming the missing title.
   */
  ScheduledAlarm aviso(String titulo) {
    return avisos().stream().filter(x -> titulo.equals(titulo(x)))
        .findFirst().orElseThrow(() -> new AssertionError("sin aviso " + titulo));
  }

  /**
   * The alarm that rebuilds all reminders, or null when none is scheduled.
   */
  ScheduledAlarm resched() {
    return am.getScheduledAlarms().stream()
        .filter(x -> shadowOf(x.operation).getSavedIntent().getBooleanExtra("resched", false)).findFirst().orElse(null);
  }

  @Test public void recordatoriosDelPlanner() throws Exception {
    PlannerData.save(ctx, Host.planner(), "r1");
    Host.entrar(portal, "estudiante");
    // Refreshing the portal classes first lets the 🐺 class reminders join the planner's.
    HartClases.refresh(ctx);
    PlannerNotifier.reschedule(ctx);

    ScheduledAlarm clase = aviso("📚 Química en 10 min");
    // Tomorrow's earliest class reminder is 08:50: the 09:00 class minus avisoClase 10 min.
    // Starting from tomorrow skips today's, which may have passed.
    assertEquals(a(1, 8, 50), avisos().stream().filter(x ->
        x.triggerAtTime >= a(1, 0, 0) && titulo(x).startsWith("📚"))
        .mapToLong(x -> x.triggerAtTime).min().getAsLong());
    assertEquals("09:00–10:00 · Lab 2", cuerpo(clase));
    assertTrue(avisos().stream().anyMatch(x ->
        titulo(x).startsWith("🐺 ") && cuerpo(x).contains("Hart Academy")));

    // The exam at 10:00 in 3 days gets a same-day alarm at 10:00 and an eve alarm at 18:00 on day
    // 2 whose body mentions asesoría.
    assertEquals(a(3, 10, 0), aviso("🧪 Examen para hoy a las 10:00").triggerAtTime);
    ScheduledAlarm vispera = aviso("🧪 Examen para mañana");
    assertEquals(a(2, 18, 0), vispera.triggerAtTime);
    assertTrue(cuerpo(vispera).contains("asesoría"));
    // The task with no hour gets its same-day alarm at 08:00, and its eve body lacks asesoría.
    assertEquals(a(2, 8, 0), aviso("📝 Tarea para hoy").triggerAtTime);
    assertFalse(cuerpo(aviso("📝 Tarea para mañana")).contains("asesoría"));
    // The reminder at 07:30 tomorrow gets only its same-day alarm, none for the eve.
    assertEquals(a(1, 7, 30), aviso("🔔 Recordatorio para hoy a las 07:30").triggerAtTime);
    assertTrue(avisos().stream().noneMatch(x -> "🔔 Recordatorio para mañana".equals(titulo(x))));
    // Rescheduling is set for 00:05 tomorrow, compared in whole seconds.
    assertEquals(a(1, 0, 5) / 1000, resched().triggerAtTime / 1000);

    // A second reschedule keeps the same count, so alarms are replaced rather than added twice.
    int cuantos = avisos().size();
    PlannerNotifier.reschedule(ctx);
    assertEquals(cuantos, avisos().size());
  }

  @Test public void recordatoriosQueSeSaltan() throws Exception {
    LocalDate hoy = LocalDate.now();
    JSONObject p = new JSONObject(Host.planner());
    // avisoClase 0 turns class reminders off, so only task alarms remain.
    p.getJSONObject("ajustes").put("avisoClase", 0);
    p.put("tareas", new JSONArray()
        .put(new JSONObject().put("titulo", "Hecha").put("fecha", hoy.plusDays(2).toString()).put("hecha", true))
        .put(new JSONObject().put("titulo", "Sin fecha"))
        .put(new JSONObject().put("titulo", "Vencida").put("fecha", hoy.minusDays(1).toString()))
        .put(new JSONObject().put("titulo", "Ya pasó").put("fecha", hoy.toString()).put("hora", "00:00"))
        .put(new JSONObject().put("titulo", "Lejos").put("fecha", hoy.plusDays(15).toString()))
        .put(new JSONObject().put("titulo", "En 14").put("fecha", hoy.plusDays(14).toString())));
    PlannerData.save(ctx, p.toString(), "r1");
    PlannerNotifier.reschedule(ctx);
    // Of six tasks only "En 14" is scheduled: done, undated, yesterday, today at 00:00 (past) and
    // 15 days ahead are skipped, so 14 days is the furthest day covered.
    assertEquals(2, avisos().size());
    // With no type or hour a task is a "Tarea" reminded at 08:00 on its day and 18:00 the day
    // before, with its title as body.
    assertEquals(a(14, 8, 0), aviso("📝 Tarea para hoy").triggerAtTime);
    assertEquals(a(13, 18, 0), aviso("📝 Tarea para mañana").triggerAtTime);
    assertTrue(avisos().stream().allMatch(x -> cuerpo(x).equals("En 14")));

    // avisoTareas false drops task alarms; avisoClase 15 brings class alarms back at 09:00 − 15
    // min = 08:45, each in the future.
    p.getJSONObject("ajustes").put("avisoClase", 15).put("avisoTareas", false);
    PlannerData.save(ctx, p.toString(), "r2");
    PlannerNotifier.reschedule(ctx);
    assertFalse(avisos().isEmpty());
    assertTrue(avisos().stream().allMatch(x -> cuerpo(x).startsWith("09:00–10:00")));
    assertTrue(avisos().stream().allMatch(x -> x.triggerAtTime > System.currentTimeMillis()
        && java.time.Instant.ofEpochMilli(x.triggerAtTime).atZone(ZoneId.systemDefault()).toLocalTime()
            .equals(java.time.LocalTime.of(8, 45))));
  }

  @Test public void alarmaMuestraAvisoYReprograma() throws Exception {
    PlannerData.save(ctx, Host.planner(), "r1");
    PlannerNotifier.reschedule(ctx);
    // Sending the PendingIntent plays the alarm firing; its notification goes to the planner
    // channel and opens planner.html#agenda.
    aviso("🧪 Examen para mañana").operation.send();
    Host.esperar(() -> !shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("planner", n.getChannelId());
    assertEquals("🧪 Examen para mañana", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("planner.html#agenda", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ruta"));

    JSONObject sinTareas = new JSONObject(Host.planner()).put("tareas", new JSONArray());
    PlannerData.save(ctx, sinTareas.toString(), "r2");
    // Firing the rescheduling alarm after saving a planner without tasks rebuilds from the new
    // data: exam alarms vanish, the class alarm stays.
    resched().operation.send();
    Host.esperar(() -> avisos().stream().noneMatch(x -> titulo(x).contains("Examen")));
    aviso("📚 Química en 10 min");
  }

  @Test public void cacheDeClases() throws Exception {
    Host.entrar(portal, "estudiante");
    assertTrue(HartClases.refresh(ctx));
    // Each cached entry's "i" is epoch ms from one day back to 40 days ahead; a last entry past 35
    // days shows that span is filled.
    JSONArray e = new JSONObject(ctx.getSharedPreferences("hart_clases", 0).getString("json", "")).getJSONArray("e");
    long ahora = System.currentTimeMillis();
    assertTrue(e.length() > 10);
    long ultima = 0;
    for (int i = 0; i < e.length(); i++) {
      JSONObject o = e.getJSONObject(i);
      assertTrue(o.getLong("i") >= ahora - 86400000L && o.getLong("i") <= ahora + 40 * 86400000L);
      ultima = Math.max(ultima, o.getLong("i"));
      // The "Inglés" entry keeps its Meet link in "g" and an empty "a".
      if (o.getString("t").equals("Inglés")) {
        assertEquals("https://meet.example.org/ing-def", o.getString("g"));
        assertEquals("", o.getString("a"));
      }
    }
    assertTrue(ultima > ahora + 35 * 86400000L);
    // Right after a refresh a 5 min minimum age is not reached, so no refresh runs and false is
    // returned.
    assertFalse(HartClases.refreshSiHaceFalta(ctx, 5 * 60 * 1000L));

    Host.entrar(portal, "maestro");
    assertTrue(HartClases.refresh(ctx));
    assertTrue(ctx.getSharedPreferences("hart_clases", 0).getString("json", "").contains("Aula 3"));

    String antes = ctx.getSharedPreferences("hart_clases", 0).getString("json", "");
    portal.stop();
    // A failed refresh returns false and leaves the cached JSON untouched.
    assertFalse(HartClases.refresh(ctx));
    assertEquals(antes, ctx.getSharedPreferences("hart_clases", 0).getString("json", ""));

    Host.entrar(portal, "coordinador");
    assertTrue(HartClases.refresh(ctx));
    // The coordinador refresh succeeds but removes the cache key entirely.
    assertFalse(ctx.getSharedPreferences("hart_clases", 0).contains("json"));
  }

  /**
   * BOOT_COMPLETED refreshes the classes cache, schedules reminders and the rescheduling alarm,
   * and updates the panel model; the panel is placed first so there is a widget to redraw, and "Mi
   * panel" is the estudiante title.
   */
  @Test public void alArrancarElTelefono() throws Exception {
    PlannerData.save(ctx, Host.planner(), "r1");
    int panel = Host.colocar(PanelWidget.class, 320, 260);
    Host.esperar(() -> Host.imagen(panel) != null);
    Host.entrar(portal, "estudiante");
    ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Host.esperar(() -> ctx.getSharedPreferences("hart_clases", 0).contains("json"));
    Host.esperar(() -> !avisos().isEmpty() && resched() != null);
    Host.esperar(() -> ctx.getSharedPreferences("hart_panel", 0).getString("model", "").contains("Mi panel"));
  }
}
