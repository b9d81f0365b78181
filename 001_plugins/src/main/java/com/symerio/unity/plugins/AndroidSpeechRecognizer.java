package com.symerio.unity.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Forwards Android speech recognition callbacks to a Unity GameObject through UnitySendMessage.
 * Every SpeechRecognizer call is posted to the UI thread.
 */
public class AndroidSpeechRecognizer implements RecognitionListener {
    private SpeechRecognizer mSpeechRecognizer = null;

    private String mGameObjectName;
    private int mMaxResults = 5;

    /***
     * Creates the speech recognizer.
     * @param gameObjectName Name of the GameObject on which callback methods will be called.
     */
    public AndroidSpeechRecognizer(String gameObjectName) {
        mGameObjectName = gameObjectName;

        // The recognizer is created on the UI thread after this constructor returns, so it stays
        // null until that runnable runs; a startListening call made before then is reported as
        // error -1.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(UnityPlayer.currentActivity.getApplicationContext());
                mSpeechRecognizer.setRecognitionListener(AndroidSpeechRecognizer.this);
            }
        });
    }


    /**
     * Determines if the speech recognition service is available on this platform.
     * @return {@code True} if the service is available and {@code false} otherwise.
     */
    public static boolean isAvailable() {
        return SpeechRecognizer.isRecognitionAvailable(UnityPlayer.currentActivity);
    }


    /**
     * Starts listening for incoming speech. Result will be returned to the specified GameObject/Method.
     * @param language Language in ISO format. Example: en-US. (Set to null for default)
     * @param maxResults The maximum number of results will be returned.
     */
    public void startListening(final String language, final int maxResults) {
        if (mSpeechRecognizer == null) {
            // Reported through the same OnSpeechError callback as recognizer errors, with the code
            // -1, when the recognizer is not created yet or has been released.
            onError(-1);
            return;
        }
        // Clamped to at least 1 so that onResults always keeps at least one result. For example, 0
        // or -3 becomes 1.
        mMaxResults = Math.max(1, maxResults);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                // A null or empty language leaves out EXTRA_LANGUAGE, so the recognizer uses its
                // default language.
                if (language != null && language.length() > 0) {
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                }

                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, UnityPlayer.currentActivity.getPackageName());
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, mMaxResults);
                mSpeechRecognizer.startListening(intent);
            }
        });
    }


    /**
     * Stops listening for incoming speech.
     */
    public void stopListening() {
        if (mSpeechRecognizer == null) return;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpeechRecognizer.stopListening();
            }
        });
    }


    /**
     * Cancels listening for incoming speech.
     */
    public void cancel() {
        if (mSpeechRecognizer == null) return;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpeechRecognizer.cancel();
            }
        });
    }


    /**
     * Releases and destroys the speech recognizer. Must be called when you are finished using the object.
     */
    public void release() {
        if (mSpeechRecognizer == null) return;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpeechRecognizer.destroy();
                // Clearing the field makes later calls return early instead of using a destroyed
                // recognizer.
                mSpeechRecognizer = null;
            }
        });
    }


    @Override
    // Called when the endpointer is ready for the user to start speaking.
    public void onReadyForSpeech(Bundle params) {
        // The codes -1, -2 and -3 on OnSpeechEvent mean ready, speech started and speech ended.
        // onEvent forwards its eventType on the same method.
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnSpeechEvent", "-1");
    }


    @Override
    // The user has started to speak.
    public void onBeginningOfSpeech() {
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnSpeechEvent", "-2");
    }


    @Override
    // More sound has been received.
    public void onBufferReceived(byte[] buffer) {
    }


    @Override
    // Called after the user stops speaking.
    public void onEndOfSpeech() {
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnSpeechEvent", "-3");
    }


    @Override
    public void onError(int error) {
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnSpeechError", Integer.toString(error));
    }


    @Override
    // Reserved for adding future events.
    public void onEvent(int eventType, Bundle params) {
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnSpeechEvent", Integer.toString(eventType));
    }


    @Override
    // Called when partial recognition results are available.
    public void onPartialResults(Bundle results) {
    }


    @Override
    // Called when recognition results are ready. Param is a string joined by "/::/".
    public void onResults(Bundle results) {
        ArrayList<String> bestResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first mMaxResults entries are sent. For example, ["a", "b", "c"] with
        // mMaxResults 2 becomes "a/::/b".
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnSpeechResults", TextUtils.join("/::/", bestResults.subList(0, Math.min(bestResults.size(), mMaxResults))));
    }


    @Override
    // Sound has been detected.
    public void onRmsChanged(float rmsdB) {
    }
}
