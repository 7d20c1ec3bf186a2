package com.midero.novel.utils.speech;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.midero.novel.XsApp;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.utils.LogUtils;

import java.util.Locale;

/**
 * Read aloud on the platform's TextToSpeech. init() starts the engine once; speak() reads a text
 * with the speed and voice saved in AppPrefs and runs onDone on the main thread when it has been
 * read to the end (not when stop() cut it off).
 */
public class SpeechManager {

    /**
     * All state is static and shared process-wide; writes happen under the SpeechManager.class
     * lock.
     */
    private static TextToSpeech tts;
    private static boolean ready = false;
    private static boolean initializing = false;
    private static Runnable pendingDone;
    // Each speak() gets its own id, so the end of a text that a later speak() cut off runs nothing.
    private static String pendingId;
    private static int utteranceCount = 0;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized void init() {
        // A no-op while an init is pending or done; after a failed init both flags are false, so
        // it can be tried again.
        if (ready || initializing) {
            return;
        }
        initializing = true;
        // onInit arrives later; until it succeeds, speak returns false.
        tts = new TextToSpeech(XsApp.getInstance(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                synchronized (SpeechManager.class) {
                    initializing = false;
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setLanguage(Locale.CHINESE);
                        tts.setOnUtteranceProgressListener(progressListener);
                        ready = true;
                    } else {
                        LogUtils.e("SpeechManager", "TextToSpeech init failed: " + status);
                        // Releases the failed engine; nulling it lets a later init build a fresh
                        // one.
                        tts.shutdown();
                        tts = null;
                    }
                }
            }
        });
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isInitializing() {
        return initializing;
    }

    /**
     * Replaces whatever is being read. Returns false when the engine is not ready.
     */
    public static synchronized boolean speak(String text, Runnable onDone) {
        if (!ready || tts == null) {
            return false;
        }
        // Speed 0..9 (5 is normal) maps to rate 1/6..10/6; voice "1" is the lower, male voice.
        tts.setSpeechRate((AppPrefs.getBdSpeakSpeed() + 1) / 6f);
        tts.setPitch("1".equals(AppPrefs.getBdSpeakVoiceName()) ? 0.8f : 1.0f);
        // Set under the lock before speaking, so onDone for this id finds the matching callback.
        pendingDone = onDone;
        // Ids run page_1, page_2 and so on; QUEUE_FLUSH drops the earlier text, and its id no
        // longer matches.
        pendingId = "page_" + (++utteranceCount);
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, pendingId) == TextToSpeech.SUCCESS;
    }

    public static synchronized void stop() {
        // Cleared before tts.stop, so a callback for the stopped text finds no matching id.
        pendingDone = null;
        pendingId = null;
        if (tts != null) {
            tts.stop();
        }
    }

    private static final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            Runnable done = null;
            synchronized (SpeechManager.class) {
                if (utteranceId != null && utteranceId.equals(pendingId)) {
                    done = pendingDone;
                    pendingDone = null;
                    pendingId = null;
                }
            }
            if (done != null) {
                // Runs outside the lock and is posted to the main thread, as the listener is
                // called on the engine's thread.
                mainHandler.post(done);
            }
        }

        @Override
        public void onError(String utteranceId) {
            // A failed text drops its callback, so onDone never runs for it.
            synchronized (SpeechManager.class) {
                if (utteranceId != null && utteranceId.equals(pendingId)) {
                    pendingDone = null;
                    pendingId = null;
                }
            }
        }
    };
}
