/*
 * Wraps Android's TextToSpeech engine so Unity script code can drive speech and get results back
 * as Unity messages. The constructor starts the engine asynchronously, and its init callback
 * reports the status code to the given object and method. On success it also registers a
 * completion listener. Each speak, silence or file request can carry an utterance id that packs
 * the Unity target object, method and caller id. When that utterance finishes, the listener
 * unpacks the id and forwards the caller id to that target.
 */
package com.symerio.unity.plugins;

import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;

public class AndroidTTSManager {
    private TextToSpeech mTTS = null;
    /**
     * Written from the engine's init callback after construction returns, so it stays false until
     * a successful init has been reported.
     */
    private boolean mInitialized = false;

    public AndroidTTSManager(final String gameObjectName, final String callbackMethodName) {
        try {
            mTTS = new TextToSpeech(UnityPlayer.currentActivity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        mInitialized = true;
                        mTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                            @Override
                            public void onUtteranceCompleted(String utteranceId) {
                                // Limit 3 keeps any ";;" inside the caller id, so
                                // "Obj;;OnDone;;a;;b" splits to Obj, OnDone and "a;;b".
                                String [] parts = utteranceId.split(";;", 3);
                                if (parts.length == 3) {
                                    UnityPlayer.UnitySendMessage(parts[0], parts[1], parts[2]);
                                }
                            }
                        });
                    }
                    // Sent for every status, failure included, so the Unity side learns the
                    // outcome either way.
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, Integer.toString(status));
                }
            });
        } catch (Exception | Error e)
        {
            // The flag stays false when engine creation throws.
            mInitialized = false;
        }
    }

    public void speak(String text, boolean addToQueue, int stream, float volume, float pan, String gameObjectName, String callbackMethodName, String id) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.toString(stream));
        params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(volume));
        params.put(TextToSpeech.Engine.KEY_PARAM_PAN, Float.toString(pan));

        // The utterance id is set only when all three are non-null, so only then can the
        // completion listener route a message.
        if (gameObjectName != null && callbackMethodName != null && id != null) {
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.format("%s;;%s;;%s", gameObjectName, callbackMethodName, id));
        }

        // QUEUE_FLUSH drops pending utterances before this one, while QUEUE_ADD appends after
        // them.
        int queueMode = addToQueue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;

        mTTS.speak(text, queueMode, params);
    }

    public void playSilence(int durationInMs, boolean addToQueue, String gameObjectName, String callbackMethodName, String id) {
        HashMap<String, String> params = new HashMap<String, String>();

        if (gameObjectName != null && callbackMethodName != null && id != null) {
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.format("%s;;%s;;%s", gameObjectName, callbackMethodName, id));
        }

        int queueMode = addToQueue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;

        mTTS.playSilence(durationInMs, queueMode, params);
    }

    public void synthesizeToFile(String text, String filename, String gameObjectName, String callbackMethodName, String id) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (gameObjectName != null && callbackMethodName != null && id != null) {
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.format("%s;;%s;;%s", gameObjectName, callbackMethodName, id));
        }
        mTTS.synthesizeToFile(text, params, filename);
    }

    public void stop() {
        mTTS.stop();
    }

    public void shutdown() {
        mTTS.stop();
        mTTS.shutdown();
        // Any later call needs a new instance, since every method dereferences mTTS.
        mTTS = null;
    }

    public boolean isInitialized() {
        return this.mInitialized;
    }

    public boolean isSpeaking() {
        return mTTS.isSpeaking();
    }

    public boolean isLanguageAvailable(String language) {
        Locale locale = new Locale(language);
        int result = mTTS.isLanguageAvailable(locale);
        // Only an exact language match counts, so country or variant level availability returns
        // false.
        return result == TextToSpeech.LANG_AVAILABLE;
    }

    public boolean setLanguage(String language) {
        Locale locale = new Locale(language);
        int result = mTTS.setLanguage(locale);
        // Uses the same exact-match rule as isLanguageAvailable.
        return result == TextToSpeech.LANG_AVAILABLE;
    }

    public void setPitch(float pitch) {
        mTTS.setPitch(pitch);
    }

    public void setSpeechRate(float rate) {
        mTTS.setSpeechRate(rate);
    }
}
