/*
 * Boots the launcher activity, answers its page's reads, then waits for two background results
 * before touching the widgets: PushRegistrar storing any estado, and for students and teachers the
 * hart_clases cache. Each widget is then placed, painted and saved as a PNG under target/widgets.
 * A summary of the session, loaded URL, notices, alarms and push state is printed. The portal is
 * stopped in finally, so its port is released even when a wait fails.
 */
package org.ixdevio.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import portalstub.PortalServer;

/**
 * Starts the app with Robolectric as its host and the portal stand-in as its server (the README's
 * start command): mvn -q test -Dtest=RunApp -Drol=maestro. It does the host's part only: the
 * launcher, a signed-in page and the home screen's widgets. The plain test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class RunApp {
  @Test public void run() throws Exception {
    // Any role listed in portal.json works; an unknown one makes usuarioDeRol throw
    // IllegalArgumentException.
    String rol = System.getProperty("rol", "estudiante");
    Host.soloPorNombre();
    PortalServer portal = new PortalServer();
    try {
      MainActivity a = Robolectric.buildActivity(MainActivity.class,
          new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
      WebView wv = a.getBridge().getWebView();

      // The page is signed in: it answers the localStorage read, then the planner read.
      JSONObject u = portal.usuarioDeRol(rol);
      Host.responderSesion(wv, u, portal.api(), "1", "auto");
      Host.responder(wv, Host.planner());
      // Any estado, ok or error, shows that a registration attempt has finished.
      Host.esperar(() -> PushRegistrar.prefs(a).contains("estado"));
      if (rol.equals("estudiante") || rol.equals("maestro"))
        Host.esperar(() -> a.getSharedPreferences("hart_clases", 0).contains("json"));

      File dir = new File("target/widgets");
      dir.mkdirs();
      StringBuilder archivos = new StringBuilder();
      for (Class<?> cls : new Class<?>[] {PanelWidget.class, AgendaWidget.class, ClasesWidget.class, SemanaWidget.class}) {
        // The panel gets a taller slot than the three planner widgets.
        int id = cls == PanelWidget.class ? Host.colocar(cls, 320, 340) : Host.colocar(cls, 250, 300);
        Host.pintado(id);
        // The panel's image is taken only once hart_panel holds the current session's token.
        if (cls == PanelWidget.class)
          Host.esperar(() -> a.getSharedPreferences("hart_panel", 0).getString("token", "").equals(Session.load(a).token));
        File f = new File(dir, rol + "-" + cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
          // PNG is lossless, so the quality argument of 100 has no effect.
          Host.imagen(id).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        archivos.append("\n  ").append(f.getPath());
      }

      SimpleDateFormat hora = new SimpleDateFormat("EEE d MMM HH:mm", Util.MX);
      System.out.println("Sesión: " + u.getString("nombre") + " (" + rol + ") en " + portal.api());
      System.out.println("URL cargada: " + shadowOf(wv).getLastLoadedUrl());
      System.out.println("Avisos publicados:");
      for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications())
        System.out.println("  [" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE));
      System.out.println("Alarmas:");
      List<ScheduledAlarm> alarmas = new ArrayList<>(shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms());
      // Copied into a list and sorted by trigger time so the printout reads in time order.
      alarmas.sort((x, y) -> Long.compare(x.triggerAtTime, y.triggerAtTime));
      for (ScheduledAlarm al : alarmas) {
        Intent i = shadowOf(al.operation).getSavedIntent();
        // An alarm with a t extra is labelled by that text, and one flagged resched as
        // rescheduling; any other is labelled with the component it refreshes.
        String que = i.hasExtra("t") ? i.getStringExtra("t")
            : i.getBooleanExtra("resched", false) ? "reprogramar recordatorios" : "actualizar " + i.getComponent().getShortClassName();
        System.out.println("  " + hora.format(new Date(al.triggerAtTime)) + "  " + que);
      }
      // The JavaScript interface the WebView holds under the name HartNative.
      HartNative js = (HartNative) shadowOf(wv).getJavascriptInterface("HartNative");
      // u is the live portal record, so push_token shows what registration actually stored.
      System.out.println("Push: " + js.pushEstado() + "; token en el portal: " + u.optString("push_token"));
      System.out.println("Archivos:" + archivos);
    } finally {
      portal.stop();
    }
  }
}
