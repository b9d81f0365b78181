/*
 * Checks the speech recognizer plug-in under Robolectric. Each test puts a fresh Activity into
 * UnityPlayer.currentActivity before building the plug-in. It then drives the plug-in through its
 * public calls and plays the device through the latest ShadowSpeechRecognizer. Finally it reads
 * what the plug-in sent to Unity from the lines the UnityPlayer stub logs under the tag "Unity".
 * device() and hear() act on whichever recognizer Robolectric saw created last, so they are used
 * only after startListening.
 */
package com.symerio.unity.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidSpeechRecognizerTest {
    private AndroidSpeechRecognizer mRecognizer;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // "Mic" is the GameObject name, so every expected message below begins with "Mic.".
        mRecognizer = new AndroidSpeechRecognizer("Mic");
    }

    /**
     * Returns, in logging order, each message as gameObject.method(message), the form the stub
     * writes.
     */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    private static ShadowSpeechRecognizer device() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Wraps the phrases, in the order given, under RESULTS_RECOGNITION, the key a real recognizer
     * uses for its results bundle.
     */
    private static void hear(String... phrases) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        device().triggerOnResults(results);
    }

    @Test
    public void isAvailableOnlyWithARecognitionService() {
        // A fresh Robolectric package manager resolves no RecognitionService, so availability
        // stays false until one ResolveInfo is registered for the service intent.
        assertFalse(AndroidSpeechRecognizer.isAvailable());
        shadowOf(UnityPlayer.currentActivity.getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), new ResolveInfo());
        assertTrue(AndroidSpeechRecognizer.isAvailable());
    }

    @Test
    public void listenSendsTheFirstMaxResultsPhrases() {
        mRecognizer.startListening("en-US", 2);
        Intent intent = device().getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(2, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        hear("one", "two", "three");
        // maxResults 2 both goes into the intent and trims the output: of "one", "two" and
        // "three", only the first two are sent, joined by "/::/" into a single message.
        assertEquals(Arrays.asList("Mic.OnSpeechResults(one/::/two)"), sent());
    }

    @Test
    public void noLanguageLeavesItOutAndMaxResultsKeepsAtLeastOne() {
        mRecognizer.startListening(null, 0);
        assertFalse(device().getLastRecognizerIntent().hasExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Both a null and an empty language leave EXTRA_LANGUAGE out, and a maxResults of 0 or -3
        // is raised to 1, so only the first of the two phrases is sent.
        mRecognizer.startListening("", -3);
        assertFalse(device().getLastRecognizerIntent().hasExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(1, device().getLastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        hear("one", "two");
        assertEquals(Arrays.asList("Mic.OnSpeechResults(one)"), sent());
    }

    @Test
    public void progressComesBackAsSpeechEvents() {
        mRecognizer.startListening("en-US", 1);
        device().triggerOnReadyForSpeech(new Bundle());
        // Called straight on the plug-in rather than through the shadow. The expected order maps
        // ready, beginning and end of speech to -1, -2 and -3.
        mRecognizer.onBeginningOfSpeech();
        device().triggerOnEndOfSpeech();
        assertEquals(Arrays.asList("Mic.OnSpeechEvent(-1)", "Mic.OnSpeechEvent(-2)", "Mic.OnSpeechEvent(-3)"), sent());
    }

    @Test
    public void errorsComeBackWithTheirCode() {
        mRecognizer.startListening("en-US", 1);
        // An engine error is passed on with Android's own code, unchanged.
        device().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // Captured before release so that isDestroyed is checked on the recognizer that was live.
        ShadowSpeechRecognizer device = device();
        mRecognizer.release();
        assertTrue(device.isDestroyed());
        // After release, this call does not start listening; it sends OnSpeechError(-1) instead.
        mRecognizer.startListening("en-US", 1);
        assertEquals(Arrays.asList("Mic.OnSpeechError(" + SpeechRecognizer.ERROR_NO_MATCH + ")", "Mic.OnSpeechError(-1)"), sent());
    }
}
