/*
 * Runs one scripted session without assertions: a recognition that hears three phrases, then a
 * speech session that sets a language, speaks and saves a file. The printed output is the only
 * result. Both plug-ins need UnityPlayer.currentActivity set before they are constructed. Each
 * engine callback is fired right after the call that would wait for it.
 */
package com.symerio.unity.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.symerio.unity.plugins.AndroidSpeechRecognizer;
import com.symerio.unity.plugins.AndroidTTSManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Plays Unity's part: starts an Activity, creates both plug-ins as a C# script would and calls
 * them, while Robolectric's shadows play the device. Prints every UnitySendMessage call.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        AndroidSpeechRecognizer recognizer = new AndroidSpeechRecognizer("SpeechInput");
        // With maxResults 2, only "hello world" and "yellow world" of the three phrases below
        // reach SpeechInput.
        recognizer.startListening("en-US", 2);
        ShadowSpeechRecognizer recognitionService = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognitionService.triggerOnReadyForSpeech(new Bundle());
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello world", "yellow world", "hello word")));
        recognitionService.triggerOnResults(heard);
        // Released before the speech part, which destroys the recognizer.
        recognizer.release();

        AndroidTTSManager tts = new AndroidTTSManager("SpeechOutput", "OnTTSInit");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Registered before init completes, so setLanguage("en") can find the US voice available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        System.out.println("setLanguage(\"en\"): " + tts.setLanguage("en"));
        tts.speak("Welcome to the game", false, 3, 1f, 0f, "SpeechOutput", "OnSpoken", "welcome");
        // Completes the utterance under the id the plug-in itself put in the params, which sends
        // OnSpoken(welcome) to SpeechOutput.
        engine.getUtteranceProgressListener().onDone(ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        // Set before the call so that the coming file synthesis finishes and OnSaved(line) is
        // sent.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        tts.synthesizeToFile("Saved line", new File(activity.getCacheDir(), "line.wav").getPath(), "SpeechOutput", "OnSaved", "line");
        tts.shutdown();

        // The log is read only at the end, so these lines print after the setLanguage line, in the
        // order the messages were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}
