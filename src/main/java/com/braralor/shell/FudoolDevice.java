/*
 * Connects a WebView page to Android text-to-speech and to document-picker backup files.
 * JavaScript calls are checked first and then moved onto the UI thread, where the speech engine,
 * the queued utterance, the picker flag and the export payload are all changed. The engine is
 * created on the first request, and that request waits in pendingSpeech until initialisation
 * reports back. Picker results come in through onActivityResult, which the host calls. File work
 * then runs on a worker thread, and each outcome is sent to window.fudoolBackupFile. close() sets
 * a flag that stops all later queued work.
 */
package com.braralor.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Native device services (speech and backup files) exposed to the web app. */
public final class FudoolDevice {
    /**
     * Request codes tell the two picker flows apart in onActivityResult.
     */
    private static final int CREATE_BACKUP = 67;
    private static final int OPEN_BACKUP = 68;
    /**
     * UTF-8 byte limit, checked on save before the picker opens and on open while reading.
     */
    private static final int MAX_BACKUP_BYTES = 4096;
    private final Activity activity;
    private final WebView web;
    private final boolean emailBackupAvailable;
    private TextToSpeech speech;
    private boolean speechReady;
    /**
     * Blocks a second picker while one is pending. It is cleared by the result or by a missing
     * picker app.
     */
    private boolean pickerOpen;
    private boolean closed;
    /**
     * Only the latest request is kept, so two calls to say before the engine is ready play only
     * the second.
     */
    private Runnable pendingSpeech;
    /**
     * Holds the JSON between saveBackup and the picker result.
     */
    private String exportData;

    FudoolDevice(Activity activity, WebView web, boolean emailBackupAvailable) {
        this.activity = activity;
        this.web = web;
        this.emailBackupAvailable = emailBackupAvailable;
    }

    @JavascriptInterface
    public boolean emailBackupAvailable() {
        return emailBackupAvailable;
    }

    @JavascriptInterface
    public void say(String text, String lang, float volume) {
        // Example: a volume of 0 or NaN is dropped, 1.0 is accepted, and a 141-character text is
        // ignored.
        if (text == null || text.length() > 140 || !("ar".equals(lang) || "en".equals(lang))
                || Float.isNaN(volume) || volume <= 0 || volume > 1) return;
        activity.runOnUiThread(() -> {
            if (closed) return;
            pendingSpeech = () -> speakInstalled(text, lang, volume);
            if (speechReady) {
                playPendingSpeech();
                return;
            }
            // The init result is posted to the UI thread so the flags and fields change only
            // there.
            if (speech == null) speech = new TextToSpeech(activity, status -> web.post(() -> {
                if (closed) return;
                speechReady = status == TextToSpeech.SUCCESS;
                if (speechReady) {
                    playPendingSpeech();
                } else {
                    // A failed engine is discarded, so the next call to say builds a new one.
                    pendingSpeech = null;
                    speech.shutdown();
                    speech = null;
                }
            }));
        });
    }

    private void playPendingSpeech() {
        Runnable play = pendingSpeech;
        // Cleared before running so the same utterance can't play twice.
        pendingSpeech = null;
        if (play != null) play.run();
    }

    private void speakInstalled(String text, String lang, float volume) {
        Set<Voice> voices = speech.getVoices();
        if (voices == null) return;
        String country = "ar".equals(lang) ? "SA" : "US";
        Voice chosen = null;
        for (Voice voice : voices) {
            Locale locale = voice.getLocale();
            if (!lang.equals(locale.getLanguage()) || voice.isNetworkConnectionRequired()
                    || voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
            // The first installed offline voice for the language is the fallback, and a voice with
            // the preferred country replaces it. Given en-GB then en-US, en-US is chosen.
            if (chosen == null || country.equals(locale.getCountry())) chosen = voice;
        }
        // If no usable voice exists, nothing is spoken.
        if (chosen == null || speech.setVoice(chosen) != TextToSpeech.SUCCESS) return;
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        speech.setSpeechRate(.88f);
        // QUEUE_FLUSH cuts off any utterance still playing.
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, params, "fudool-encouragement");
    }

    @JavascriptInterface
    public void stopVoice() {
        activity.runOnUiThread(() -> {
            pendingSpeech = null;
            // speech is non-null whenever speechReady is true.
            if (speechReady) speech.stop();
        });
    }

    @JavascriptInterface
    public void saveBackup(String json) {
        // The limit counts bytes, not characters: 2049 Arabic letters take 4098 bytes and are
        // rejected.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > MAX_BACKUP_BYTES) return;
        activity.runOnUiThread(() -> {
            // The checks run again on the UI thread because the page may have changed.
            if (closed || pickerOpen || !isSettings()) return;
            exportData = json;
            pick(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json").putExtra(Intent.EXTRA_TITLE, "kokab-fodool-progress.json"), CREATE_BACKUP);
        });
    }

    @JavascriptInterface
    public void openBackup() {
        activity.runOnUiThread(() -> {
            if (closed || pickerOpen || !isSettings()) return;
            pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,
                            new String[]{"application/json", "text/plain", "application/octet-stream"}), OPEN_BACKUP);
        });
    }

    /** Backup files are only offered while the settings page of the bundled app is shown. */
    private boolean isSettings() {
        String url = web.getUrl();
        // Matches /app/settings/ or /en/app/settings/, optionally followed by a query or fragment.
        // A path without the trailing slash fails.
        return url != null && url.matches("^https://appassets\\.androidplatform\\.net/(en/)?app/settings/(?:[?#].*)?$");
    }

    private void pick(Intent intent, int request) {
        pickerOpen = true;
        try {
            activity.startActivityForResult(intent, request);
        } catch (ActivityNotFoundException ignored) {
            // Reset so a later request can try again.
            pickerOpen = false;
            exportData = null;
            reply("error", "");
        }
    }

    boolean onActivityResult(int request, int result, Intent data) {
        // Returning false leaves other request codes to the host.
        if (request != CREATE_BACKUP && request != OPEN_BACKUP) return false;
        pickerOpen = false;
        String pendingExport = exportData;
        // Cleared before the result check so a cancelled save leaves no payload behind.
        exportData = null;
        // A cancelled picker sends no reply.
        if (result != Activity.RESULT_OK) return true;
        Uri uri = data == null ? null : data.getData();
        if (uri == null || !"content".equals(uri.getScheme())) {
            reply("error", "");
            return true;
        }
        // File I/O stays off the UI thread. The payload is captured, so a new saveBackup can't
        // alter it.
        new Thread(() -> transfer(request, uri, pendingExport), "fudool-progress-file").start();
        return true;
    }

    private void transfer(int request, Uri uri, String data) {
        try {
            if (request == CREATE_BACKUP) {
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) {
                    // Turned into an "error" reply by the catch below.
                    if (out == null || data == null) throw new IllegalStateException();
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                }
                reply("saved", "");
                return;
            }
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IllegalStateException();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] block = new byte[1024]; int read;
                while ((read = in.read(block)) != -1) {
                    // After four full 1024-byte blocks the size is 4096, so any further byte
                    // raises an error.
                    if (out.size() + read > MAX_BACKUP_BYTES) throw new IllegalArgumentException();
                    out.write(block, 0, read);
                }
                reply("import", new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            reply("error", "");
        }
    }

    private void reply(String status, String data) {
        activity.runOnUiThread(() -> {
            // Replies are dropped once the page has left settings.
            if (closed || !isSettings()) return;
            // JSONObject.quote turns both values into string literals, and the call only happens
            // if the page defines the handler.
            web.evaluateJavascript("window.fudoolBackupFile&&window.fudoolBackupFile("
                    + JSONObject.quote(status) + "," + JSONObject.quote(data) + ")", null);
        });
    }

    void close() {
        // Queued runnables check this flag and do nothing after close.
        closed = true;
        pendingSpeech = null;
        if (speech != null) speech.shutdown();
    }
}
