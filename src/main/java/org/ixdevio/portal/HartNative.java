/*
 * Bridges the portal's WebView JavaScript to native features through the MainActivity given at
 * construction. Query methods build a JSON string and fall back to "{}" when any step throws, so
 * the page must cope with missing keys. Action methods post work to the activity's UI thread,
 * delegate to PushRegistrar or UpdateChecker, open the system notification settings, or post a
 * local test notification.
 */
package org.ixdevio.portal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

/** Puente JS ↔ nativo expuesto al WebView del portal. */
public class HartNative {
  /**
   * The activity serves as the context, the package manager source and the UI-thread target for
   * every bridge call.
   */
  private final MainActivity act;

  public HartNative(MainActivity act) {
    this.act = act;
  }

  /** {"name":…,"code":…} — versión instalada de la app. */
  @JavascriptInterface
  public String version() {
    try {
      PackageInfo pi =
          act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
      // On Android P and later the long version code is used, while older versions read the int
      // versionCode field, so "code" is a number either way.
      return new JSONObject()
          .put("name", pi.versionName)
          .put("code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? pi.getLongVersionCode()
              : pi.versionCode)
          .toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  /** {"permiso":…,"avisos":…,"planner":…} — permiso de notificaciones y canales activos. */
  @JavascriptInterface
  public String notifEstado() {
    try {
      JSONObject j = new JSONObject();
      boolean permiso = NotificationManagerCompat.from(act).areNotificationsEnabled();
      j.put("permiso", permiso);
      // Notification channels only exist from Android O, so on older versions the result holds
      // just "permiso".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager nm = act.getSystemService(NotificationManager.class);
        for (String id : new String[] {"avisos", "planner"}) {
          NotificationChannel c = nm.getNotificationChannel(id);
          // A channel that was never created, or that the user set to IMPORTANCE_NONE, reports
          // false.
          j.put(id, c != null && c.getImportance() != NotificationManager.IMPORTANCE_NONE);
        }
      }
      return j.toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  /** Estado del registro del teléfono en el portal para los pushes de avisos. */
  @JavascriptInterface
  public String pushEstado() {
    // Keys that were never written read as estado "pendiente", an empty detalle and a cuando of 0.
    SharedPreferences p = PushRegistrar.prefs(act);
    try {
      return new JSONObject()
          .put("estado", p.getString("estado", "pendiente"))
          .put("detalle", p.getString("detalle", ""))
          .put("cuando", p.getLong("cuando", 0))
          .toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  /** (Re)registra el token de push con la sesión actual. */
  @JavascriptInterface
  public void reintentarPush() {
    PushRegistrar.register(act);
  }

  @JavascriptInterface
  public void pedirPermisoNotif() {
    // JavascriptInterface methods run on a WebView background thread, so UI work is posted with
    // runOnUiThread.
    act.runOnUiThread(act::pedirPermisoNotificaciones);
  }

  @JavascriptInterface
  public void abrirAjustesNotif() {
    // From Android O the per-app notification screen takes the package through EXTRA_APP_PACKAGE
    // with no data URI, while earlier versions open the app details screen addressed by a package:
    // URI.
    Intent i = new Intent(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
            : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    i.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
    i.setData(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? null
            : Uri.parse("package:" + act.getPackageName()));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    act.startActivity(i);
  }

  /** Dispara una notificación de prueba al canal "avisos". */
  @JavascriptInterface
  public void probarLocal() {
    PlannerNotifier.crearCanal(act); // por si aún no se creó
    Intent open = new Intent(act, MainActivity.class).putExtra("ruta", "avisos.html");
    // A fixed request code and id 4242 keep the test separate from pushes (time-based codes
    // and ids), and each new test replaces the previous one.
    PendingIntent pi = PendingIntent.getActivity(
        act, 4242, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(act, "avisos")
            .setSmallIcon(R.drawable.ic_stat_hart)
            .setColor(0xFFCDA45E)
            .setContentTitle("🔔 Prueba de Escuela Ejemplo")
            .setContentText("Si ves esto, las notificaciones de este teléfono funcionan.")
            .setAutoCancel(true)
            .setContentIntent(pi);
    // A SecurityException from notify is swallowed, so the JavaScript call returns normally and no
    // notification appears.
    try {
      ((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).notify(4242, b.build());
    } catch (SecurityException ignored) {
    }
  }

  @JavascriptInterface
  public void setFondo(String color) {
    try {
      // Color.parseColor accepts forms like "#1E2A38", and an unparseable string throws, is caught
      // and leaves the background unchanged.
      int c = Color.parseColor(color);
      act.runOnUiThread(() -> act.aplicarFondo(c));
    } catch (Exception ignored) {
    }
  }

  @JavascriptInterface
  public void buscarActualizacion() {
    act.runOnUiThread(() -> UpdateChecker.check(act, true));
  }
}
