// Stand-in for Unity's engine (com.unity3d.player.UnityPlayer), which can't be had here: it holds the
// current activity and writes each message sent to Unity as one log line under the tag UnityPlayer.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String TAG = "UnityPlayer";

    /**
     * Set by Unity; here by the example or a test.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
