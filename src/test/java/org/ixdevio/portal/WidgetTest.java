/*
 * Drives the panel and planner widgets through Host. Each widget is placed at a size and awaited
 * until painted, then checked by its rendered bitmap, its tap intents, its cached model and the
 * alarms it schedules. A fresh PortalServer is started for every test, so sign-ins and outages are
 * real HTTP answers and connection failures. Background work such as the panel fetch and alarm
 * scheduling is awaited with Host.esperar instead of asserted at once.
 */
package org.ixdevio.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import portalstub.PortalServer;

/** The panel widget and the three planner widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  PortalServer portal;
  Context ctx = Host.ctx();

  @Before public void arrancar() {
    Host.soloPorNombre();
    portal = Host.portal();
  }
  @After public void parar() { portal.stop(); }

  PanelModel enCache() throws Exception {
    // The panel's last model, as cached in hart_panel under model.
    return PanelModel.fromJson(ctx.getSharedPreferences("hart_panel", 0).getString("model", ""));
  }

  @Test public void panelPorRol() throws Exception {
    String[][] casos = {{"admin", "Panel admin"}, {"coordinador", "Panel coordinador"},
        {"maestro", "Panel de maestro"}, {"estudiante", "Mi panel"}};
    for (String[] c : casos) {
      Host.entrar(portal, c[0]);
      int id = Host.colocar(PanelWidget.class, 320, 260);
      Host.pintado(id);
      // Each sign-in gets its own widget. Waiting for the role's title means the cache ends on the
      // last case, the student's, which is read just below.
      Host.esperar(() -> ctx.getSharedPreferences("hart_panel", 0).getString("model", "").contains(c[1]));
    }
    PanelModel alumno = enCache();
    assertEquals("Hola, Diego", alumno.sub);
    assertEquals("2", alumno.kpis.get(1).v);
    assertEquals("1", alumno.kpis.get(3).v);
    // noLeidas is the portal's getNotificaciones count for this student.
    assertEquals(3, alumno.noLeidas);
    assertTrue(alumno.extra.startsWith("Siguiente tarea: Ejercicios de fracciones · vence "));

    Host.entrar(portal, "admin");
    // Loaded straight from the portal with the session, bypassing the widget and its cache.
    PanelModel admin = PanelData.load(Session.load(ctx));
    assertEquals("2", admin.kpis.get(0).v);
    assertEquals("2", admin.kpis.get(1).v);
    assertEquals("2", admin.kpis.get(2).v);
    assertEquals("4.5", admin.kpis.get(3).v);
    // The pre-registro total is the length of the portal's pre_registros list; students without
    // estatus count as Activo.
    assertEquals("1 inactivos · 3 pre-registros en total", admin.extra);
    assertFalse(admin.clases.isEmpty());
    Host.entrar(portal, "maestro");
    PanelModel maestro = PanelData.load(Session.load(ctx));
    assertEquals(7, maestro.chart.size());
    // The teacher's fourth KPI is expected to be a money amount.
    assertTrue(maestro.kpis.get(3).v.startsWith("$"));
  }

  @Test public void panelSinConexionVencidoYSinSesion() throws Exception {
    // With no session the model carries only a sign-in prompt.
    assertEquals("Abre la app e inicia sesión para ver tu panel.", PanelWidget.fetch(ctx).mensaje);
    Host.entrar(portal, "estudiante");
    PanelModel enLinea = PanelWidget.fetch(ctx);
    assertFalse(enLinea.sinConexion);
    portal.stop();
    PanelModel sinRed = PanelWidget.fetch(ctx);
    // Offline, fetch returns the last good model marked sinConexion, so the title and classes
    // survive.
    assertTrue(sinRed.sinConexion);
    assertEquals("Mi panel", sinRed.titulo);
    assertEquals(enLinea.clases.size(), sinRed.clases.size());

    // The old server is stopped, so a new one on another port is started and kept in portal, which
    // parar then stops.
    portal = Host.portal();
    Session.save(ctx, "tok-desconocido", "estudiante", "Nadie", portal.api());
    // The portal answers an unknown token with an error, which the widget shows as an expired
    // session.
    assertEquals("Tu sesión venció. Abre la app para volver a entrar.", PanelWidget.fetch(ctx).mensaje);
    portal.stop();
    // After that failed session, an outage gives the offline prompt rather than the earlier
    // student's cached panel.
    assertEquals("Sin conexión. Toca para abrir la app.", PanelWidget.fetch(ctx).mensaje);
  }

  @Test public void panelChicoAbreMeetProgramaYSeRedimensiona() throws Exception {
    Host.entrar(portal, "estudiante");
    int chico = Host.colocar(PanelWidget.class, 150, 110);
    Host.pintado(chico);
    PanelModel m = enCache();
    // At this small size a tap on the root opens the first class's meeting link directly.
    Intent tap = Host.tocar(chico, R.id.root);
    assertEquals(Intent.ACTION_VIEW, tap.getAction());
    assertEquals(m.clases.get(0).meet, tap.getDataString());

    ShadowAlarmManager am = shadowOf(ctx.getSystemService(AlarmManager.class));
    // The panel schedules its next refresh at least four minutes ahead.
    Host.esperar(() -> am.getScheduledAlarms().stream().anyMatch(a ->
        PanelWidget.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())
            && a.triggerAtTime >= System.currentTimeMillis() + 4 * 60_000));
    // A second panel widget gets its own first update; the alarm then refreshes both.
    int otro = Host.colocar(PanelWidget.class, 320, 260);
    Host.pintado(otro);
    // Both ids, in placement order, must travel on one refresh alarm.
    Host.esperar(() -> am.getScheduledAlarms().stream().anyMatch(a -> java.util.Arrays.equals(new int[] {chico, otro},
        shadowOf(a.operation).getSavedIntent().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))));

    // The server is stopped, so the redraw after resizing uses what is already cached.
    portal.stop();
    Bundle o = new Bundle();
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
    AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(chico, o);
    ctx.sendBroadcast(new Intent(ctx, PanelWidget.class)
        .setAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, chico)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o));
    // The bitmap width follows the new minimum width in dp times the display density, rounded.
    Host.esperar(() -> Host.imagen(chico).getWidth() == Math.round(300 * ctx.getResources().getDisplayMetrics().density));
    // Once the widget is wide, the root tap opens the app instead of the meeting.
    assertEquals(MainActivity.class.getName(), Host.tocar(chico, R.id.root).getComponent().getClassName());
  }

  @Test public void widgetsDelPlanner() throws Exception {
    // Seeds the planner data and, after sign-in, the class cache, so all three widgets have
    // content before they are placed.
    PlannerData.save(ctx, Host.planner(), "r1");
    Host.entrar(portal, "estudiante");
    HartClases.refresh(ctx);
    int agenda = Host.colocar(AgendaWidget.class, 250, 300);
    int clases = Host.colocar(ClasesWidget.class, 250, 300);
    int semana = Host.colocar(SemanaWidget.class, 300, 300);
    for (int id : new int[] {agenda, clases, semana}) Host.pintado(id);

    PlannerData d = PlannerData.load(ctx);
    // Each widget must draw its expected colors: the materia color of m1, the hart color for
    // classes, and fixed layout colors.
    assertTrue(Host.tieneColor(Host.imagen(agenda), d.color("m1")));
    assertTrue(Host.tieneColor(Host.imagen(clases), d.colorHart()));
    assertTrue(Host.tieneColor(Host.imagen(agenda), 0xFF6B1A2D));
    assertTrue(Host.tieneColor(Host.imagen(semana), d.color("m1")));
    assertTrue(Host.tieneColor(Host.imagen(semana), 0xFFF6F2F7));
    assertEquals(Bitmap.Config.ARGB_8888, Host.imagen(semana).getConfig());

    assertEquals("planner.html#agenda/nuevo", Host.tocar(agenda, R.id.plus).getStringExtra("ruta"));
    assertEquals("planner.html#agenda", Host.tocar(agenda, R.id.root).getStringExtra("ruta"));
    assertEquals("planner.html#horario", Host.tocar(clases, R.id.root).getStringExtra("ruta"));
    assertEquals("planner.html#horario", Host.tocar(semana, R.id.root).getStringExtra("ruta"));
    // ClasesWidget hides the plus button that AgendaWidget uses to open a new agenda entry.
    View plusClases = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(clases).findViewById(R.id.plus);
    assertEquals(View.GONE, plusClases.getVisibility());

    ShadowAlarmManager am = shadowOf(ctx.getSystemService(AlarmManager.class));
    // Every planner widget class must have scheduled its own refresh more than fourteen minutes
    // ahead.
    for (Class<?> cls : PlannerWidgetBase.TODOS)
      Host.esperar(() -> am.getScheduledAlarms().stream().anyMatch(a ->
          cls.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())
              && a.triggerAtTime > System.currentTimeMillis() + 14 * 60_000));
  }
}
