/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (unity-classes.jar), which is not
 * available here. It holds the current activity and, in place of the engine, prints each message
 * sent to Unity and records it in order.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** The activity that hosts the game; set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /** Every message sent to Unity, in order, as printed: "UnitySendMessage <gameObject>.<method> <message>". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + "." + method + " " + message;
        messages.add(line);
        System.out.println(line);
    }
}
