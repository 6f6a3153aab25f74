package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's engine, which these machines lack: only what the plug-in calls.
 * It delivers to no game object; it logs each message and keeps them in order,
 * so that the example and the tests can read what Unity would receive.
 * It is left out of the plug-in's jar: a Unity build brings the real class.
 */
public class UnityPlayer {

    /** Each message so far, in order: {gameObject, methodName, message}. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
        messages.add(new String[] {gameObject, methodName, message});
    }
}
