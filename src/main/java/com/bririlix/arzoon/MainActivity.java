/*
 * Hosts one JavaScript-enabled WebView that loads the intent's url extra after
 * PushNotifications.safeUrl filters it, asks for notification permission from Android 13 on, then
 * lets PushNotifications.resume restart push. Page script calls syncSession through the ArzoonPush
 * bridge, which hands the account, the csrf and the home URL's cookies to
 * PushNotifications.syncSession.
 */
package com.bririlix.arzoon;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the storefront; the page reports its signed-in session through "ArzoonPush". */
public final class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // Storefront pages stay in the app.
    webView.setWebViewClient(new WebViewClient());
    // This must come before loadUrl, because WebView only injects the bridge into pages loaded
    // after it is added.
    webView.addJavascriptInterface(this, "ArzoonPush");
    setContentView(webView);
    webView.loadUrl(PushNotifications.safeUrl(getIntent().getStringExtra("url")));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    PushNotifications.resume(this);
  }

  @JavascriptInterface
  public void syncSession(String account, String csrf) {
    PushNotifications.syncSession(this, account, csrf,
        CookieManager.getInstance().getCookie(BuildConfig.HOME_URL));
  }
}
