package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's engine, the host that loads this code and can't run here: the game's
 * activity, and the messages that the game's objects would receive, printed.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Prints only; Unity invokes methodName on gameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("Unity <- " + gameObject + "." + methodName + "(" + message + ")");
    }
}
