/*
 * Drives MainActivity under Robolectric against a new PortalServer for each test, checking launch
 * setup, the back button, session and planner sync, notification routing, downloads, the
 * HartNative bridge and the update prompt. The page never runs: each test answers the activity's
 * last evaluated script through Host.responder, so answers must follow the order in which the
 * activity asks. Host.esperar pumps the main looper until the app's own threads finish their work.
 */
package org.ixdevio.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import portalstub.PortalServer;

/** MainActivity, its bridge and the update check. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  PortalServer portal;

  /**
   * Re-registering the widget providers first keeps each widget update on its named provider; a
   * new server each test keeps data changes such as the version code from carrying over.
   */
  @Before public void arrancar() {
    Host.soloPorNombre();
    portal = Host.portal();
  }
  @After public void parar() { portal.stop(); }

  /**
   * setup() takes the activity through create, start and resume; a null intent launches it with no
   * extras.
   */
  static ActivityController<MainActivity> lanzar(Intent i) {
    return Robolectric.buildActivity(MainActivity.class, i).setup();
  }

  static WebView web(MainActivity a) {
    return a.getBridge().getWebView();
  }

  @Test public void lanzamiento() {
    MainActivity a = lanzar(new Intent(Host.ctx(), MainActivity.class).putExtra("ruta", "tareas.html")).get();
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    assertEquals(a.getString(R.string.canal_avisos), nm.getNotificationChannel("avisos").getName());
    assertNotNull(nm.getNotificationChannel("planner"));
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    WebView wv = web(a);
    assertEquals(0xFF120609, shadowOf(wv).getBackgroundColor());
    assertTrue(shadowOf(wv).getJavascriptInterface("HartNative") instanceof HartNative);
    ShadowLooper.idleMainLooper();
    // Idling the main looper first lets any posted load run before the URL is read.
    assertEquals("https://localhost/tareas.html", shadowOf(wv).getLastLoadedUrl());
    // Removing the used extra keeps a later recreate from opening the same route again.
    assertFalse(a.getIntent().hasExtra("ruta"));

    // With page history, back calls goBack and the activity keeps running; with none, back
    // finishes it.
    shadowOf(wv).setCanGoBack(true);
    a.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(wv).getGoBackInvocations());
    assertFalse(a.isFinishing());
    shadowOf(wv).setCanGoBack(false);
    a.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(a.isFinishing());
    // Back again after that (the app came back from the background) still goes back in the page.
    shadowOf(wv).setCanGoBack(true);
    a.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(2, shadowOf(wv).getGoBackInvocations());
  }

  /**
   * The page answers syncSession's read with a six-item array: token, role, name, api, planner
   * revision and theme.
   */
  @Test public void sincronizaSesionPlannerYTema() throws Exception {
    MainActivity a = lanzar(null).get();
    WebView wv = web(a);
    int panel = Host.colocar(PanelWidget.class, 320, 260);
    int semana = Host.colocar(SemanaWidget.class, 250, 180);
    Host.esperar(() -> Host.imagen(panel) != null && Host.imagen(semana) != null);
    android.graphics.Bitmap antes = Host.imagen(panel);
    // Before any session the week widget is white at (240, 40); the "oscuro" theme later turns
    // that pixel 0xFF1F1A22.
    assertEquals(0xFFFFFFFF, Host.imagen(semana).getPixel(240, 40));
    JSONObject maestro = portal.usuarioDeRol("maestro");

    Host.responderSesion(wv, maestro, portal.api(), "r1", "oscuro");
    // After the session answer the activity evaluates a read of hart_planner_v1, so the next
    // responder call answers that script with the planner JSON.
    assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("hart_planner_v1"));
    Host.responder(wv, Host.planner());
    assertEquals("r1", PlannerData.rev(a));
    assertEquals("Química", PlannerData.load(a).nombre("m1"));
    assertEquals("oscuro", a.getSharedPreferences("hart_ui", Context.MODE_PRIVATE).getString("tema", ""));
    Host.esperar(() -> Host.imagen(semana).getPixel(240, 40) == 0xFF1F1A22);
    assertEquals(maestro.getString("token"), Session.load(a).token);
    // A new session starts push registration; the test waits for its thread to store "ok" and for
    // the portal user to hold Firebase's token.
    Host.esperar(() -> "ok".equals(PushRegistrar.prefs(a).getString("estado", "")));
    Host.esperar(() -> maestro.optString("push_token").equals(
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult()));
    // The classes cache, the panel widget model and the alarms are all refreshed for the maestro
    // session.
    Host.esperar(() -> a.getSharedPreferences("hart_clases", 0).getString("json", "").contains("Física"));
    Host.esperar(() -> !Host.imagen(panel).sameAs(antes));
    Host.esperar(() -> a.getSharedPreferences("hart_panel", 0).getString("model", "").contains("Panel de maestro"));
    assertFalse(shadowOf(a.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().isEmpty());

    // 5 s later the page still holds the same session: nothing is registered again.
    long cuando = PushRegistrar.prefs(a).getLong("cuando", 0);
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    Host.responderSesion(wv, maestro, portal.api(), "r1", "oscuro");
    // The pause gives a registration thread time to write, so an unchanged "cuando" shows none was
    // started for the same session.
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    assertEquals(cuando, PushRegistrar.prefs(a).getLong("cuando", 0));

    // The page signed out.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    // Empty token, role, name and api mean signed out; Session.save clears its prefs, so
    // Session.load returns null.
    Host.responder(wv, "[\"\",\"\",\"\",\"\",\"r1\",\"oscuro\"]");
    assertNull(Session.load(a));
    Host.esperar(() -> !a.getSharedPreferences("hart_clases", 0).contains("json"));
    // After sign-out the panel shows exactly the picture it had before sign-in.
    Host.esperar(() -> Host.imagen(panel).sameAs(antes));
  }

  @Test public void avisoTocadoAbreSuRutaUnaVez() {
    ActivityController<MainActivity> c = lanzar(null);
    WebView wv = web(c.get());
    c.newIntent(new Intent().putExtra("url", "https://portal.example.org/avisos.html?id=4"));
    ShadowLooper.idleMainLooper();
    assertEquals("https://localhost/avisos.html?id=4", shadowOf(wv).getLastLoadedUrl());
    assertFalse(c.get().getIntent().hasExtra("url"));

    // An intent with only a google.message_id extra and no route opens avisos.html.
    c.newIntent(new Intent().putExtra("google.message_id", "m1"));
    ShadowLooper.idleMainLooper();
    assertEquals("https://localhost/avisos.html", shadowOf(wv).getLastLoadedUrl());

    c.newIntent(new Intent().putExtra("ruta", "planner.html#agenda"));
    ShadowLooper.idleMainLooper();
    assertEquals("https://localhost/planner.html#agenda", shadowOf(wv).getLastLoadedUrl());
    c.recreate();
    ShadowLooper.idleMainLooper();
    assertEquals("https://localhost", shadowOf(web(c.get())).getLastLoadedUrl());
  }

  @Test public void descargas() {
    MainActivity a = lanzar(null).get();
    DownloadListener dl = shadowOf(web(a)).getDownloadListener();
    // The WebView cookie for the URL must be copied into the DownloadManager request headers,
    // along with the user agent.
    CookieManager.getInstance().setCookie("https://portal.example.org/", "sid=abc");
    dl.onDownloadStart("https://portal.example.org/boleta.pdf", "UA/1",
        "attachment; filename=boleta.pdf", "application/pdf", 10);
    ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
    assertEquals(1, dm.getRequestCount());
    java.util.List<Pair<String, String>> h = shadowOf(dm.getRequest(0)).getRequestHeaders();
    assertTrue(h.contains(Pair.create("User-Agent", "UA/1")));
    assertTrue(h.contains(Pair.create("Cookie", "sid=abc")));
    assertEquals("Descargando boleta.pdf", ShadowToast.getTextOfLatestToast());

    // An ftp URL is not queued; it is handed to another app with ACTION_VIEW.
    dl.onDownloadStart("ftp://portal.example.org/x.zip", "UA/1", "", "application/zip", 10);
    Intent visto = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, visto.getAction());
    assertEquals("ftp://portal.example.org/x.zip", visto.getDataString());

    // A blob or data URL that no app can view is dropped without a crash.
    shadowOf(a.getApplication()).checkActivities(true);
    // checkActivities(true) makes startActivity throw when nothing resolves the intent, so this
    // passes only if the activity handles that.
    dl.onDownloadStart("data:text/plain;base64,SG9sYQ==", "UA/1", "", "text/plain", 4);
  }

  /**
   * Calls HartNative methods directly as page script would: version, notification and push state,
   * a local test notification, background colour, settings and push retry.
   */
  @Test public void puenteJs() throws Exception {
    MainActivity a = lanzar(null).get();
    WebView wv = web(a);
    HartNative js = (HartNative) shadowOf(wv).getJavascriptInterface("HartNative");
    JSONObject v = new JSONObject(js.version());
    assertEquals("1.0.0", v.getString("name"));
    assertEquals(1, v.getInt("code"));
    JSONObject n = new JSONObject(js.notifEstado());
    assertTrue(n.getBoolean("avisos") && n.getBoolean("planner"));
    // No registration result is stored yet, so the bridge reports "pendiente".
    assertEquals("pendiente", new JSONObject(js.pushEstado()).getString("estado"));

    js.probarLocal();
    // probarLocal posts notification 4242 on the avisos channel; tapping it opens avisos.html.
    android.app.Notification prueba = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(4242);
    assertEquals("avisos", prueba.getChannelId());
    assertEquals("avisos.html", shadowOf(prueba.contentIntent).getSavedIntent().getStringExtra("ruta"));

    js.setFondo("#336699");
    assertEquals(0xFF336699, shadowOf(wv).getBackgroundColor());
    // "#12" is not a full colour, so the saved background keeps 0xFF336699.
    js.setFondo("#12");
    assertEquals(0xFF336699, a.getSharedPreferences("hart_ui", 0).getInt("fondo", 0));

    js.abrirAjustesNotif();
    Intent ajustes = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustes.getAction());
    assertEquals(a.getPackageName(), ajustes.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    // The session is saved directly so reintentarPush has a token to register.
    Host.entrar(portal, "estudiante");
    js.reintentarPush();
    Host.esperar(() -> "ok".equals(PushRegistrar.prefs(a).getString("estado", "")));
    assertTrue(new JSONObject(js.pushEstado()).getLong("cuando") > 0);
  }

  /**
   * The session is saved before launch, so the launch check alone finds portal version 1.1.0 newer
   * than installed code 1.
   */
  @Test public void buscaActualizacion() throws Exception {
    Host.entrar(portal, "estudiante");
    MainActivity a = lanzar(null).get();
    Host.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Nueva versión 1.1.0", shadowOf(d).getTitle());
    // The positive button starts ACTION_VIEW on the URL from the portal reply.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(portal.base() + "/descargas/portal-1.1.0.apk",
        shadowOf(a).getNextStartedActivity().getDataString());

    HartNative js = (HartNative) shadowOf(web(a)).getJavascriptInterface("HartNative");
    // Code 1 equals the installed code, so "code > instalada" fails and the manual check toasts
    // that the app is current.
    portal.datos.getJSONObject("version").put("code", 1);
    js.buscarActualizacion();
    Host.esperar(() -> "Tienes la versión más reciente.".equals(ShadowToast.getTextOfLatestToast()));
    // With the server stopped HartApi.call fails and the manual check shows the failure toast.
    portal.stop();
    js.buscarActualizacion();
    Host.esperar(() -> "No se pudo buscar actualizaciones.".equals(ShadowToast.getTextOfLatestToast()));
  }
}
