package org.ixdevio.portal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Llamadas a la API HTTP del portal. */
public class HartApi {
  /** La sesión caducó. */
  public static class SesionVencida extends Exception {}

  /** POST JSON {action, token, ...} a la API y devuelve el JSON de respuesta. */
  public static JSONObject call(Session s, String action) throws Exception {
    return call(s, action, new JSONObject());
  }

  public static JSONObject call(Session s, String action, JSONObject extra) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(s.api).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    // Timeouts in ms: 15 s to connect and 25 s per read.
    c.setConnectTimeout(15000);
    c.setReadTimeout(25000);
    c.setInstanceFollowRedirects(true);
    // Copies extra through its JSON text so the caller's object stays untouched. action and token
    // overwrite any keys of the same name in extra.
    JSONObject body = new JSONObject(extra.toString()).put("action", action).put("token", s.token);
    try (OutputStream os = c.getOutputStream()) {
      os.write(body.toString().getBytes("UTF-8"));
    }
    try (InputStream is = c.getInputStream()) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      int n;
      while ((n = is.read(b)) > 0) bo.write(b, 0, n);
      JSONObject r = new JSONObject(bo.toString("UTF-8"));
      // Un error que menciona la sesión indica un token inválido o vencido.
      if (r.has("error") && r.optString("error").toLowerCase().contains("sesi")) {
        throw new SesionVencida();
      }
      return r;
    } finally {
      c.disconnect();
    }
  }
}
