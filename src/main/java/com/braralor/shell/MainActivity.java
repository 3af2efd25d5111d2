/*
 * Shows the web app from the APK's assets in one WebView, under a fixed https host, so the page
 * behaves as a normal https site. Requests to that host are answered from assets/site. Other
 * requests are left to the WebView. Link clicks on that host either open a worksheet screen or
 * load in place, and mailto links go to a mail app. A FudoolDevice object is exposed to the page's
 * JavaScript, sees activity results before the superclass does, and is closed before the WebView
 * is destroyed.
 */
package com.braralor.shell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

/** Shows the bundled web app, served from the assets under site/. */
public final class MainActivity extends Activity {
  private static final String HOST = "appassets.androidplatform.net";
  private WebView web;
  private FudoolDevice device;

  /**
   * Each insets pass sets the padding again, so the page stays clear of the status and navigation
   * bars. The insets are returned unchanged.
   */
  static void padForSystemBars(View view) {
    view.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    padForSystemBars(web);
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (!bundled(uri)) return null;
        String path = uri.getPath();
        // A folder URL maps to its index.html, so /app/ reads site/app/index.html.
        if (path.endsWith("/")) path += "index.html";
        try {
          // guessContentTypeFromName gives text/html for .html and null for an extension it does
          // not know.
          return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", getAssets().open("site" + path));
        } catch (IOException missing) {
          return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (bundled(uri)) {
          // Worksheets open in their own screen; the other pages of the app load here.
          String path = uri.getPath();
          if (!WorksheetActivity.validPath(path)) return false;
          startActivity(new Intent(MainActivity.this, WorksheetActivity.class).putExtra("worksheet", path));
        } else if ("mailto".equals(uri.getScheme())) {
          startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        }
        // Returning true also blocks every link that is neither bundled nor mailto, such as pages
        // on other hosts.
        return true;
      }
    });
    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    // The last argument is true only when some installed activity handles a bare mailto: send
    // intent.
    device = new FudoolDevice(this, web, !getPackageManager().queryIntentActivities(mail, 0).isEmpty());
    web.addJavascriptInterface(device, "FudoolDevice");
    setContentView(web);
    web.loadUrl("https://" + HOST + "/app/");
  }

  private static boolean bundled(Uri uri) {
    return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getPath() != null;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // FudoolDevice returns true for results it consumed; any other result goes to the superclass.
    if (!device.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
  }

  @Override protected void onDestroy() { device.close(); web.destroy(); super.onDestroy(); }
}
