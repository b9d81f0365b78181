// Stand-in for Unity's player class, which a game's Unity build supplies: only the members the
// plug-ins call. Whoever plays Unity's part sets currentActivity; each message is written to the
// Android log under the tag "Unity" instead of reaching a GameObject.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        Log.i("Unity", gameObjectName + "." + methodName + "(" + message + ")");
    }
}
