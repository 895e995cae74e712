package org.ixdevio.portal;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONArray;
import org.json.JSONTokener;

/**
 * Actividad principal: WebView de Capacitor + puente nativo HartNative.
 */
public class MainActivity extends BridgeActivity {

  /**
   * Runs on the main looper, so the sync loop and the WebView calls it makes stay on the UI
   * thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable sync = new Runnable() {
    @Override public void run() {
      syncSession();
      // Reposts itself every 5000 ms. Only onPause removes it, so every post must be paired with
      // that removal or loops pile up.
      handler.postDelayed(this, 5000);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channel id "avisos" must match the id notifications use. Recreating an existing channel on
      // every launch does not reset the user's settings for it.
      NotificationChannel ch = new NotificationChannel("avisos", getString(R.string.canal_avisos),
          NotificationManager.IMPORTANCE_HIGH);
      getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    pedirPermisoNotificaciones();
    UpdateChecker.check(this);

    PlannerNotifier.crearCanal(this);

    setupDownloads();

    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv != null) {
      // Fondo guardado en SharedPreferences hart_ui/fondo; por defecto un tono
      // oscuro.
      wv.setBackgroundColor(getSharedPreferences("hart_ui", MODE_PRIVATE)
          .getInt("fondo", 0xFF120609));
      // The page reaches this bridge under the global name "HartNative". Renaming it breaks every
      // JS call to it.
      wv.addJavascriptInterface(new HartNative(this), "HartNative");
    }

    irARuta(getIntent());

    // Botón atrás nativo: regresa en el historial del propio WebView en vez de
    // cerrar la app de inmediato.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView w = getBridge() != null ? getBridge().getWebView() : null;
        if (w != null && w.canGoBack()) {
          w.goBack();
        } else {
          // Disables this callback while redispatching. Otherwise the dispatcher would call this
          // same handler again instead of the default close behavior. It is enabled again
          // afterwards for when the app returns from the background.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        }
      }
    });
  }

  /** Android 13+: el permiso de notificaciones es opt-in. Se pide mientras no
   *  esté concedido. */
  void pedirPermisoNotificaciones() {
    // Below Android 13 notifications need no runtime grant.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return; // implícito ≤12
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return;
    ActivityCompat.requestPermissions(this,
        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 1);
  }

  /** El planner vive en localStorage del WebView (key hart_planner_v1): lo
   *  traemos a PlannerData para escribir widget+alarmas. String vacío se ignora. */
  private void pullPlanner(WebView wv, String rev) {
    // The script returns '' when the key is absent or localStorage throws, so a failure looks the
    // same as an empty planner.
    wv.evaluateJavascript(
        "(function(){try{return localStorage.getItem('hart_planner_v1')||''}catch(e){return ''}})()",
        json -> {
          try {
            // "null" is what evaluateJavascript reports for a null or undefined result.
            if (json == null || json.equals("null")) return;
            // The callback receives a JSON-encoded string literal. Parsing it once yields the raw
            // stored text.
            String item = new JSONTokener(json).nextValue().toString();
            if (item.isEmpty()) return;
            // The rev is saved with the data, so syncSession stops pulling until the page's rev
            // changes again.
            PlannerData.save(this, item, rev);
            // Cambió el planner: reconstruir alarmas + widget ya.
            PlannerNotifier.reschedule(this);
            PlannerWidgetBase.refreshAll(this);
          } catch (Exception ignored) {}
        });
  }

  /** Avisos con ruta (extra "ruta" o "url") abren directo la página indicada. */
  private void irARuta(Intent intent) {
    if (intent == null || getBridge() == null) return;
    String ruta = intent.getStringExtra("ruta");
    if (ruta == null) {
      // Sin campo ruta: si trae `url` absoluta, derivamos la ruta local
      // (quitamos https://host/).
      String url = intent.getStringExtra("url");
      if (url != null && !url.isEmpty()) {
        ruta = url.replaceFirst("^https?://[^/]+/", "").replaceFirst("^/", "");
      } else if (intent.hasExtra("google.message_id")) {
        // Push sin ruta válida → al menos abrir la pantalla de avisos.
        ruta = "avisos.html";
      }
    }
    // consumir para no re-navegar al rotar/volver
    intent.removeExtra("ruta");
    // Extras are consumed even when no route results. Then a recreated activity or a reused intent
    // never navigates twice.
    intent.removeExtra("url");
    intent.removeExtra("google.message_id");
    if (ruta == null || ruta.isEmpty()) return;
    WebView wv = getBridge().getWebView();
    if (wv != null) {
      final String r = ruta;
      // Posted to the WebView so the load runs after the current setup finishes.
      wv.post(() -> wv.loadUrl(getBridge().getLocalUrl() + "/" + r));
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent() pointing at the latest intent, whose extras irARuta then consumes.
    setIntent(intent);
    irARuta(intent);
  }

  private void setupDownloads() {
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null) return;
    wv.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      try {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setMimeType(mimeType)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            .addRequestHeader("User-Agent", userAgent);
        // DownloadManager fetches the file outside this WebView. The session cookies and
        // User-Agent are copied so authenticated downloads still work.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) req.addRequestHeader("Cookie", cookie);
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(req);
        Toast.makeText(this, "Descargando " + fileName, Toast.LENGTH_LONG).show();
      } catch (Exception e) {
        // If the request cannot be built or queued, for instance because of a scheme
        // DownloadManager rejects, the URL is handed to any app that can view it, if there is one.
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {}
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Starts the 5 s session sync immediately. onPause stops it.
    handler.post(sync);
    // Fresca de clases en background (si venció el TTL de 5 min); si hubo
    // cambios se re-agendan las alarmas y se re-dibujan los widgets.
    new Thread(() -> {
      try {
        // TTL is 5 × 60 × 1000 = 300000 ms. Runs on its own thread, and failures are swallowed so
        // resume never crashes.
        if (HartClases.refreshSiHaceFalta(this, 5 * 60 * 1000L)) {
          PlannerNotifier.reschedule(this);
          PlannerWidgetBase.refreshAll(this);
        }
      } catch (Throwable ignored) {}
    }).start();
  }

  /** Aplica el color de fondo al WebView y lo guarda en hart_ui/fondo. */
  void aplicarFondo(int argb) {
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv != null) wv.setBackgroundColor(argb);
    getSharedPreferences("hart_ui", MODE_PRIVATE).edit().putInt("fondo", argb).apply();
  }

  @Override
  public void onPause() {
    super.onPause();
    handler.removeCallbacks(sync);
  }

  private void syncSession() {
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null) return;
    String js =
        "(function(){try{"+
        "var g=function(k){return localStorage.getItem(k)||''};"+
        "return JSON.stringify(["+
        "g('hart_token'),g('hart_role'),g('hart_nombre'),g('hart_api'),g('hart_planner_rev'),g('hart_tema')"+
        "]);"+
        "}catch(e){return '[]';}})()";

    // Array order: 0 token, 1 role, 2 name, 3 api, 4 planner rev, 5 theme. The script returns '[]'
    // if localStorage throws.
    wv.evaluateJavascript(js, json -> {
      try {
        if (json == null || json.equals("null")) return;
        // evaluateJavascript devuelve JSON string con comillas; desenvolver
        json = new JSONTokener(json).nextValue().toString();
        JSONArray a = new JSONArray(json);

        // Tema: el HTML persiste la preferencia del usuario en localStorage y
        // aquí la migramos a SharedPreferences. Si cambió, refrescamos los widgets.
        String rev = a.length() > 4 ? a.getString(4) : "";

        // A missing or empty theme is treated as "auto", which is also the stored default.
        String tema = a.length() > 5 && !a.getString(5).isEmpty() ? a.getString(5) : "auto";
        SharedPreferences ui = getSharedPreferences("hart_ui", MODE_PRIVATE);
        if (!tema.equals(ui.getString("tema", "auto"))) {
          ui.edit().putString("tema", tema).apply();
          PlannerWidgetBase.refreshAll(this);
        }
        // Si cambió la rev del planner, refrescar el cache de PlannerData para
        // las alarmas + widget.
        if (!rev.isEmpty() && !rev.equals(PlannerData.rev(this))) {
          pullPlanner(wv, rev);
        }

        // On '[]' this throws, and the outer catch skips the session step.
        String token = a.getString(0);
        // With no token and no stored session there is nothing to save or clear.
        if (token.isEmpty() && Session.load(this) == null) return; // nada que guardar

        // Assumes save returns true only when the stored session changed. That keeps the refresh
        // and push registration from repeating every 5 s.
        if (Session.save(this, token, a.getString(1), a.getString(2), a.getString(3))) {
          // sesión cambiada: datos y widget frescos
          new Thread(() -> {
            HartClases.refresh(this);
            PlannerNotifier.reschedule(this);
            PlannerWidgetBase.refreshAll(this);
          }).start();
          // This widget refresh runs on the UI thread, unlike the block above.
          PanelWidget.refreshAll(this);
          // con token → registrar push del usuario
          if (!token.isEmpty()) PushRegistrar.register(this);
        }
      } catch (Exception ignored) {}
    });
  }
}
