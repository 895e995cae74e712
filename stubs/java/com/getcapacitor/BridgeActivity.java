// Stand-in for Capacitor's BridgeActivity (Capacitor's Android library can't be built here): an
// activity whose content is the bridge's WebView, opened at the bridge's local URL.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {
  protected Bridge bridge;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    bridge = new Bridge(webView);
    setContentView(webView);
    webView.loadUrl(bridge.getLocalUrl());
  }

  public Bridge getBridge() {
    return bridge;
  }
}
