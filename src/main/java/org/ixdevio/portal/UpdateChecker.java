/*
 * Fetches the portal's getAppVersion reply with the saved session on a new thread, compares its
 * code with the installed version code, and offers a download dialog on the UI thread when the
 * portal's code is higher. A manual check also toasts when the app is current, signed out or the
 * query fails; the automatic check stays silent in those cases.
 */
package org.ixdevio.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

/** Pregunta al portal por la versión actual de la app y ofrece descargarla si es más nueva. */
public class UpdateChecker {

  /**
   * Automatic check, used without user action: only a newer version produces any UI.
   */
  public static void check(Activity act) {
    check(act, false);
  }

  /** manual: además avisa si ya está al día, si no hay sesión o si falló la consulta. */
  public static void check(Activity act, boolean manual) {
    Session s = Session.load(act);
    if (s == null) {
      if (manual) toast(act, "Inicia sesión para buscar actualizaciones.");
      return;
    }
    // The network call blocks, so it runs off the UI thread; dialogs and toasts are posted back
    // with runOnUiThread.
    new Thread(() -> {
      try {
        JSONObject v = HartApi.call(s, "getAppVersion");
        // A portal error is thrown so it lands in the same catch as a network failure.
        if (v.has("error")) throw new Exception(v.getString("error"));
        long instalada = PackageInfoCompat.getLongVersionCode(
            act.getPackageManager().getPackageInfo(act.getPackageName(), 0));
        // optLong gives 0 for a missing code. Example: installed 1, reply 2 opens the dialog;
        // reply 1 only toasts on a manual check.
        if (v.optLong("code") > instalada) {
          act.runOnUiThread(() -> ofrecer(act, v.optString("name"), v.optString("url")));
        } else if (manual) {
          act.runOnUiThread(() -> toast(act, "Tienes la versión más reciente."));
        }
      } catch (Exception e) {
        if (manual) act.runOnUiThread(() -> toast(act, "No se pudo buscar actualizaciones."));
      }
    }).start();
  }

  private static void ofrecer(Activity act, String nombre, String url) {
    new AlertDialog.Builder(act)
        .setTitle("Nueva versión " + nombre)
        .setMessage("Hay una versión nueva de la app. ¿Quieres descargarla?")
        .setPositiveButton("Descargar",
            (d, w) -> act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
        .setNegativeButton("Más tarde", null)
        .show();
  }

  private static void toast(Activity act, String msg) {
    Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
  }
}
