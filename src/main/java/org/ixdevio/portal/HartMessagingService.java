package org.ixdevio.portal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Avisos push (FCM): muestra el aviso en el canal "avisos" y refresca el widget del panel. */
public class HartMessagingService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    Session s = Session.load(this);
    if (s != null) PushRegistrar.send(this, s, token); // token rotado → otra vez al portal
  }

  /** Ruta del portal (relativa) de la url del aviso, o el aviso general por defecto. */
  private static String ruta(RemoteMessage m) {
    String u = m.getData().get("url");
    if (u == null || u.isEmpty()) return "avisos.html";
    return u.replaceFirst("^https?://[^/]+/", "").replaceFirst("^/", "");
  }

  @Override
  public void onMessageReceived(RemoteMessage m) {
    // The notification payload wins. Data-only messages carry title and body in data.
    String title = m.getNotification() != null ? m.getNotification().getTitle() : m.getData().get("title");
    String body = m.getNotification() != null ? m.getNotification().getBody() : m.getData().get("body");

    // Messages with neither title nor body show nothing but still refresh the panel widget.
    if (title != null || body != null) {
      Intent open = new Intent(this, MainActivity.class).putExtra("ruta", ruta(m));
      // The notification id is the request code, so each push keeps its own PendingIntent and
      // FLAG_UPDATE_CURRENT does not give earlier notifications the latest ruta.
      int id = (int) System.currentTimeMillis();
      PendingIntent pi = PendingIntent.getActivity(
          this, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Builder b =
          new NotificationCompat.Builder(this, "avisos")
              .setSmallIcon(R.drawable.ic_stat_hart)
              .setColor(0xFFCDA45E)
              .setContentTitle(title)
              .setContentText(body)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(body)) // texto completo al expandir
              .setAutoCancel(true)
              .setContentIntent(pi);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
          .notify(id, b.build());
    }
    PanelWidget.refreshAll(this);
  }
}
