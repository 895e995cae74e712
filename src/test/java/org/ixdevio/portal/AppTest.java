package org.ixdevio.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import portalstub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  PortalServer portal;

  @Before public void arrancar() { portal = Host.portal(); }
  @After public void parar() { portal.stop(); }

  @Test public void lanzaYSincronizaSesion() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    WebView wv = c.get().getBridge().getWebView();
    assertEquals("https://localhost", shadowOf(wv).getLastLoadedUrl());
    assertNotNull(shadowOf(wv).getJavascriptInterface("HartNative"));
    int panel = Host.colocar(PanelWidget.class, 300, 250);
    Host.esperar(() -> Host.imagen(panel) != null);
    Host.responderSesion(wv, portal.usuarioDeRol("maestro"), portal.api(), "", "oscuro");
    Host.esperar(() -> "ok".equals(PushRegistrar.prefs(c.get()).getString("estado", "")));
    assertNotNull(Session.load(c.get()));
  }
}
