/*
 * Starts MainActivity under Robolectric, prints the URL it first loads, and prints the title of
 * the page that the activity's interceptor serves for that URL.
 */
package com.braralor.shell;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/** The start: Robolectric builds MainActivity as Android would; run with mvn -q test -Dtest=LaunchApp. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test public void launch() throws Exception {
    WebView web = MainActivityTest.webOf(Robolectric.buildActivity(MainActivity.class).setup());
    ShadowWebView shadow = shadowOf(web);
    String url = shadow.getLastLoadedUrl();
    String page = new String(shadow.getWebViewClient().shouldInterceptRequest(web, url).getData().readAllBytes(), UTF_8);
    System.out.println(url);
    // The (?s) flag lets dots cross line breaks. A page without a title element is printed whole.
    System.out.println(page.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
  }
}
