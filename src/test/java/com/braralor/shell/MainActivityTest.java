/*
 * Checks how MainActivity wires its WebView: the start URL, the FudoolDevice bridge, serving
 * assets with a MIME type and a 404, and routing link clicks. webOf is reused by the other test
 * classes to reach the activity's WebView.
 */
package com.braralor.shell;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String HOME = "https://appassets.androidplatform.net/app/";

  static WebView webOf(ActivityController<MainActivity> app) {
    // The WebView is the only child of the content frame because MainActivity passes it to
    // setContentView.
    return (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void startServesTheBundledApp() throws Exception {
    WebView web = webOf(Robolectric.buildActivity(MainActivity.class).setup());
    ShadowWebView shadow = shadowOf(web);
    assertEquals(HOME, shadow.getLastLoadedUrl());
    assertTrue(shadow.getJavascriptInterface("FudoolDevice") instanceof FudoolDevice);
    WebViewClient client = shadow.getWebViewClient();
    WebResourceResponse home = client.shouldInterceptRequest(web, HOME);
    assertEquals("text/html", home.getMimeType());
    assertTrue(new String(home.getData().readAllBytes(), UTF_8).contains("<title>كوكب فضول</title>"));
    // The file cannot be opened from assets, so the interceptor builds its 404 response.
    assertEquals(404, client.shouldInterceptRequest(web, HOME + "missing.js").getStatusCode());
  }

  @Test public void linksOpenTheirScreens() {
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = webOf(app);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // False lets the WebView load another bundled app page in place.
    assertFalse(client.shouldOverrideUrlLoading(web, "https://appassets.androidplatform.net/en/app/"));
    // A worksheet path is consumed and starts WorksheetActivity, passing the path without the
    // host.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://appassets.androidplatform.net/print/en/english-letters.pdf"));
    Intent sheet = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(WorksheetActivity.class.getName(), sheet.getComponent().getClassName());
    assertEquals("/print/en/english-letters.pdf", sheet.getStringExtra("worksheet"));
    assertTrue(client.shouldOverrideUrlLoading(web, "mailto:?subject=x"));
    Intent mail = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:?subject=x", mail.getDataString());
    // The same path on another host is still consumed, but nothing is started.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/print/en/english-letters.pdf"));
    assertNull(shadowOf(app.get()).getNextStartedActivity());
  }
}
