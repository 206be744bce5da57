/*
 * Stand-in for the Unity engine class com.unity3d.player.UnityPlayer (Unity is the host that loads
 * this plug-in and is not served here). It holds the current activity and prints and records each
 * message sent to Unity.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity = null;

    /** Every message sent to Unity, as "object method message", in order. */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + " " + method + " " + msg;
        sentMessages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
