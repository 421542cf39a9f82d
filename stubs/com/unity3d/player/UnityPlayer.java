// Stand-in for Unity's Java bridge, which can't be had here: the game's Unity build brings the
// real class, and the jar leaves this one out. It only logs what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
