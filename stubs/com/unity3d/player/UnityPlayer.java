package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's message channel to the game's scripts: each message is logged
 * under the tag "Unity", so a run shows what the game received.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
