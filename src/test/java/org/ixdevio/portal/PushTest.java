/*
 * Checks how HartMessagingService turns push messages into notices and panel repaints, and how
 * PushRegistrar sends the token to the portal. Each message is an Intent whose Bundle holds string
 * pairs, given to a freshly built service. The outcome is read from the shadow NotificationManager
 * and the application's recorded broadcasts. A new PortalServer on a free loopback port is started
 * before each test and stopped after it, so registration goes over real HTTP.
 */
package org.ixdevio.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import portalstub.PortalServer;

/** Push notices (HartMessagingService) and push registration (PushRegistrar). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  PortalServer portal;
  Context ctx = Host.ctx();
  /**
   * Taken per test instance, and JUnit builds a new instance for each test, so every test reads
   * its own notifications.
   */
  ShadowNotificationManager nm = shadowOf(ctx.getSystemService(NotificationManager.class));

  @Before public void arrancar() {
    Host.soloPorNombre();
    portal = Host.portal();
  }
  @After public void parar() { portal.stop(); }

  /** The push service starts HartMessagingService with the message's Bundle. */
  static void entregar(Intent i) {
    // The FirebaseMessagingService used here routes by action in onStartCommand: a NEW_TOKEN
    // Intent goes to onNewToken, and any other Intent with extras goes to onMessageReceived.
    Robolectric.buildService(HartMessagingService.class, i).create().startCommand(0, 1);
  }

  static Intent mensaje(String... kv) {
    Bundle b = new Bundle();
    // Reads kv as key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException on
    // the last key.
    for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
    return new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(b);
  }

  /**
   * Only explicit broadcasts to PanelWidget count as a repaint; broadcasts with no component are
   * skipped before getClassName is called.
   */
  boolean panelRepintado() {
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
        i.getComponent() != null && i.getComponent().getClassName().equals(PanelWidget.class.getName()));
  }

  @Test public void avisosPush() {
    PlannerNotifier.crearCanal(ctx);
    Host.colocar(PanelWidget.class, 250, 110);
    // Placing the widget broadcasts to it as well, so the log is cleared before the first message.
    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

    // The gcm.notification.* keys form the notification payload; url stays in the data, and
    // google.message_id is dropped from the data map.
    entregar(mensaje("gcm.notification.title", "Nueva tarea", "gcm.notification.body", "Entrega el lunes",
        "url", "https://portal.example.org/tareas.html?id=9", "google.message_id", "m1"));
    Notification n = nm.getAllNotifications().get(0);
    assertEquals("avisos", n.getChannelId());
    assertEquals("Nueva tarea", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Entrega el lunes", n.extras.getString(Notification.EXTRA_TEXT));
    // The route handed to the app is the url's path and query without the leading slash.
    assertEquals("tareas.html?id=9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ruta"));
    assertTrue(panelRepintado());

    // A data-only message: title and body must come from the data map, and with no url the route
    // falls back to avisos.html.
    entregar(mensaje("title", "Junta de padres", "body", "Viernes 18:00"));
    assertEquals(2, nm.size());
    Notification datos = nm.getAllNotifications().stream().filter(x ->
        "Junta de padres".equals(x.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    assertEquals("Viernes 18:00", datos.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("avisos.html", shadowOf(datos.contentIntent).getSavedIntent().getStringExtra("ruta"));
    // Checked again after the second post because Android matches PendingIntents without comparing
    // extras, so a shared one could carry the wrong route.
    assertEquals("tareas.html?id=9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ruta"));

    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    // A sync message posts nothing, so the count stays at 2, but the panel is still repainted.
    entregar(mensaje("tipo", "sync"));
    assertEquals(2, nm.size());
    assertTrue(panelRepintado());
  }

  @Test public void tokenNuevoVaAlPortalConSesion() throws Exception {
    Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-rotado");
    entregar(token);
    // With no session nothing reaches the portal. The sleep lets any background send finish, and
    // the "pendiente" default means a missing estado passes as well.
    Thread.sleep(200);
    assertEquals("pendiente", PushRegistrar.prefs(ctx).getString("estado", "pendiente"));

    Host.entrar(portal, "estudiante");
    entregar(token);
    JSONObject alumno = portal.usuarioDeRol("estudiante");
    // alumno is the live record inside portal.datos, which registerPushToken updates on the server
    // thread, so the wait sees that write.
    Host.esperar(() -> "t-rotado".equals(alumno.optString("push_token")));
    assertEquals("android", alumno.getString("push_plataforma"));
  }

  @Test public void registroDelTokenYSuEstado() throws Exception {
    PushRegistrar.register(ctx);
    Thread.sleep(200);
    // Unlike a new token, register without a session stores no estado at all.
    assertFalse(PushRegistrar.prefs(ctx).contains("estado"));

    Host.entrar(portal, "maestro");
    PushRegistrar.register(ctx);
    Host.esperar(() -> "ok".equals(PushRegistrar.prefs(ctx).getString("estado", "")));
    // FirebaseMessaging gives the same token for the whole process here, so the portal must hold
    // exactly that value.
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
        portal.usuarioDeRol("maestro").getString("push_token"));
    assertTrue(PushRegistrar.prefs(ctx).getLong("cuando", 0) > 0);

    portal.stop();
    PushRegistrar.register(ctx);
    Host.esperar(() -> "error".equals(PushRegistrar.prefs(ctx).getString("estado", "")));
    // With the server stopped the send fails, and the stored detail is expected to carry the
    // connection error's text.
    assertTrue(PushRegistrar.prefs(ctx).getString("detalle", "").contains("Connect"));
  }
}
