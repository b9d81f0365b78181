/*
 * Checks the text-to-speech plug-in under Robolectric, with the last ShadowTextToSpeech playing
 * the engine and the stub's "Unity" log recording what reached the game. Each AndroidTTSManager is
 * built only after UnityPlayer.currentActivity is set. Engine callbacks are fired by hand through
 * the listeners the plug-in registered, so a test decides when initialization, utterance
 * completion and file synthesis finish. Most tests call start() first, so the engine counts as
 * ready and the init message stays out of their expected lists.
 */
package com.symerio.unity.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AndroidTTSManagerTest {
    private AndroidTTSManager mManager;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The init status is sent to GameObject "Voice", method "OnInit".
        mManager = new AndroidTTSManager("Voice", "OnInit");
    }

    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /**
     * Returns the shadow of the TextToSpeech created last, so once a second manager is built it
     * points at that manager's engine.
     */
    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * Clearing the log after a successful init leaves only the messages caused by the call under
     * test.
     */
    private void start() {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLog.clear();
    }

    @Test
    public void initStatusComesBackForSuccessAndFailure() {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(mManager.isInitialized());
        // Building a second manager makes engine() return its engine, so the ERROR below reaches
        // only this manager. SUCCESS comes back as 0 and ERROR as -1, each to its own object and
        // method.
        AndroidTTSManager failed = new AndroidTTSManager("Other", "OnFailed");
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(failed.isInitialized());
        assertEquals(Arrays.asList("Voice.OnInit(0)", "Other.OnFailed(-1)"), sent());
    }

    @Test
    public void speakReachesTheEngineAndFinishedUtterancesComeBack() {
        start();
        // Arguments as this test reads them: the text, false for flush rather than queue, stream
        // 3, volume 0.5 and pan -1, then the callback object, method and message.
        mManager.speak("Hello", false, 3, 0.5f, -1f, "Obj", "OnDone", "a;;b");
        assertEquals("Hello", engine().getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
        Bundle params = ShadowTextToSpeech.getLastParams();
        assertEquals(3, params.getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        assertEquals(0.5f, params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        assertEquals(-1f, params.getFloat(TextToSpeech.Engine.KEY_PARAM_PAN), 0f);
        // The plug-in makes its own utterance id. Finishing that id sends Obj.OnDone(a;;b) with
        // the ";;" intact, while finishing a bare "Obj;;OnDone" id sends nothing.
        String id = params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
        engine().getUtteranceProgressListener().onDone(id);
        engine().getUtteranceProgressListener().onDone("Obj;;OnDone");
        assertEquals(Arrays.asList("Obj.OnDone(a;;b)"), sent());

        // true queues after current speech. With a null method, no utterance id is put in the
        // params.
        mManager.speak("Again", true, 3, 1f, 0f, "Obj", null, "c");
        assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
        assertFalse(ShadowTextToSpeech.getLastParams().containsKey(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
    }

    @Test
    public void synthesizeToFileReachesTheEngineWithAndWithoutCallback() {
        start();
        String file = new File(UnityPlayer.currentActivity.getCacheDir(), "hello.wav").getPath();
        // With no callback object, method or message, the file is still written, but nothing is
        // sent to Unity.
        mManager.synthesizeToFile("Bye", file, null, null, null);
        assertEquals("Bye", engine().getLastSynthesizeToFileText());
        assertEquals(file, engine().getLastSynthesizeToFile().getPath());
        assertEquals(Collections.emptyList(), sent());

        // The engine finishes the utterance, as a device does for one that carries an id.
        engine().simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // With a callback, the completed synthesis sends the message "s1" to Obj.OnSaved.
        mManager.synthesizeToFile("Hello", file, "Obj", "OnSaved", "s1");
        assertEquals("Hello", engine().getLastSynthesizeToFileText());
        assertEquals(Arrays.asList("Obj.OnSaved(s1)"), sent());
    }

    @Test
    public void stopAndShutdownReachTheEngine() {
        start();
        // Captured once so that both the stop and the shutdown checks look at the same engine.
        ShadowTextToSpeech engine = engine();
        mManager.speak("Hello", false, 3, 1f, 0f, null, null, null);
        mManager.stop();
        assertTrue(engine.isStopped());
        mManager.shutdown();
        assertTrue(engine.isShutdown());
    }

    @Test
    public void languageCountsOnlyWhenTheEngineAnswersAvailable() {
        start();
        // With only Locale.US registered, the engine answers available for "en" and not for "fr",
        // and setLanguage returns true or false to match.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        assertTrue(mManager.isLanguageAvailable("en"));
        assertTrue(mManager.setLanguage("en"));
        assertFalse(mManager.isLanguageAvailable("fr"));
        assertFalse(mManager.setLanguage("fr"));
    }
}
