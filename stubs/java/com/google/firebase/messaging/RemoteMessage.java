// Stand-in for Firebase Messaging's RemoteMessage: reads the Bundle that the push service
// delivers. Keys "gcm.notification.*" make the notification payload; the plain keys are the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private static final String NOTIF = "gcm.notification.";
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String k : bundle.keySet()) {
      if (k.startsWith("google.") || k.startsWith("gcm.") || k.equals("from")
          || k.equals("collapse_key")) continue;
      Object v = bundle.get(k);
      if (v instanceof String) data.put(k, (String) v);
    }
    return data;
  }

  /** null when the message has no notification payload. */
  public Notification getNotification() {
    String title = bundle.getString(NOTIF + "title"), body = bundle.getString(NOTIF + "body");
    return title == null && body == null ? null : new Notification(title, body);
  }

  public static class Notification {
    private final String title, body;

    Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }
}
