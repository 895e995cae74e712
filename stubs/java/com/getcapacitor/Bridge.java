// Stand-in for Capacitor's Bridge: holds the app's WebView and the local URL that serves the web
// assets.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
  private final WebView webView;

  public Bridge(WebView webView) {
    this.webView = webView;
  }

  public WebView getWebView() {
    return webView;
  }

  /** Capacitor's default local URL. */
  public String getLocalUrl() {
    return "https://localhost";
  }
}
