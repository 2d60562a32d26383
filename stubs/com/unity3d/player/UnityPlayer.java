// Stand-in for the Unity player, which no registry serves: the game's activity and the message
// channel to the game's scripts. Each message is printed so that a run can read it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only prints; Unity calls the named object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
