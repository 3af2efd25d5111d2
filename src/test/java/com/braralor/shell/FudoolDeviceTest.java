/*
 * Tests the FudoolDevice bridge as MainActivity exposes it, with Robolectric shadows standing in
 * for the speech engine, the document pickers and the ContentResolver. Speech tests fire the
 * engine's init callback by hand. This shows what the device does with requests made before the
 * engine is ready and after it fails. Backup tests answer each picker intent with a registered
 * content Uri. The file reply is handed back to the page later, so the tests poll the last
 * evaluated JavaScript.
 */
package com.braralor.shell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FudoolDeviceTest {
  /**
   * JUnit builds a fresh instance per test, so each test gets its own resumed activity, WebView
   * and device.
   */
  private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
  private final WebView web = MainActivityTest.webOf(app);
  private final FudoolDevice device = (FudoolDevice) shadowOf(web).getJavascriptInterface("FudoolDevice");
  private final ShadowActivity activity = shadowOf(app.get());

  private static Voice voice(String country, boolean network) {
    // The name joins country and network flag, so each combination used here is a distinct Voice
    // that still equals another built with the same arguments.
    return new Voice("ar-" + country + network, new Locale("ar", country), 300, 300, network, Set.of());
  }

  private ShadowTextToSpeech engine(int status) {
    ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // Init is delivered only on the most recently created engine. Idling the main looper runs
    // whatever the device queued for that moment.
    engine.getOnInitListener().onInit(status);
    shadowOf(Looper.getMainLooper()).idle();
    return engine;
  }

  /** The page's reply once the file thread has handed it back to the UI thread. */
  private String replyAfter(String previous) throws InterruptedException {
    // Polls for up to 300 rounds of 10 ms, about 3 seconds, until the last evaluated script
    // differs from previous. On timeout it returns the unchanged value.
    for (int i = 0; i < 300 && Objects.equals(previous, shadowOf(web).getLastEvaluatedJavascript()); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  @Test public void speaksTheLatestRequestWithALocalSaudiVoice() {
    ShadowTextToSpeech.addVoice(voice("EG", false));
    ShadowTextToSpeech.addVoice(voice("SA", true));
    ShadowTextToSpeech.addVoice(voice("SA", false));
    device.say("first", "ar", 1);
    // Both calls come before the engine is ready. Only this later one is spoken, at volume 0.5.
    device.say("أحسنت!", "ar", .5f);
    ShadowTextToSpeech engine = engine(TextToSpeech.SUCCESS);
    assertEquals(java.util.List.of("أحسنت!"), engine.getSpokenTextList());
    // Of the three Arabic voices, the Saudi one that does not need the network is chosen.
    assertEquals(voice("SA", false), engine.getCurrentVoice());
    assertEquals(.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
  }

  @Test public void failedEngineIsReplacedAndClosingShutsSpeechDown() {
    device.say("Well done!", "en", 1);
    // An engine that reports ERROR is shut down and speaks nothing, and the next say builds a new
    // engine.
    ShadowTextToSpeech failed = engine(TextToSpeech.ERROR);
    assertTrue(failed.isShutdown());
    assertNull(failed.getLastSpokenText());
    device.say("Well done!", "en", 1);
    ShadowTextToSpeech next = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    assertNotSame(failed, next);
    // Destroying the activity closes the device, which shuts the replacement engine down.
    app.destroy();
    assertTrue(next.isShutdown());
  }

  @Test public void saveWritesTheJsonOnlyFromSettings() throws Exception {
    device.saveBackup("{\"stars\":3}");
    // Before the settings page is loaded, saveBackup starts no picker.
    assertNull(activity.getNextStartedActivityForResult());
    web.loadUrl("https://appassets.androidplatform.net/app/settings/");
    device.saveBackup("{\"stars\":3}");
    ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    Uri file = Uri.parse("content://documents/progress.json");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(app.get().getContentResolver()).registerOutputStream(file, written);
    activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    // A successful save replies with the status saved and an empty second argument.
    assertEquals("window.fudoolBackupFile&&window.fudoolBackupFile(\"saved\",\"\")", replyAfter(null));
    assertEquals("{\"stars\":3}", written.toString(UTF_8));
  }

  @Test public void openReadsSmallFilesAndRefusesLargeOnes() throws Exception {
    // A settings page under a language prefix counts as settings too.
    web.loadUrl("https://appassets.androidplatform.net/en/app/settings/");
    String[] replies = {null, null};
    // The second file is 5000 zero bytes, which the device refuses and answers with the status
    // error.
    byte[][] files = {"{\"stars\":2,\"name\":\"سارة\"}".getBytes(UTF_8), new byte[5000]};
    for (int i = 0; i < 2; i++) {
      device.openBackup();
      ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
      Uri file = Uri.parse("content://documents/" + i);
      shadowOf(app.get().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(files[i]));
      activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
      // Passing the first reply makes the second poll wait until the page gets a different script.
      replies[i] = replyAfter(i == 0 ? null : replies[0]);
    }
    assertEquals("window.fudoolBackupFile&&window.fudoolBackupFile(\"import\",\"{\\\"stars\\\":2,\\\"name\\\":\\\"سارة\\\"}\")", replies[0]);
    assertEquals("window.fudoolBackupFile&&window.fudoolBackupFile(\"error\",\"\")", replies[1]);
  }
}
