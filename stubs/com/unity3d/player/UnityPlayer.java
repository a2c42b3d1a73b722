/* Stand-in for the Unity engine's player (Unity is not rebuilt here): holds the current activity and
 * records and prints each message sent to a game object. */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as {gameObject, method, message}, in the order sent. */
    public static final List<String[]> sent = new ArrayList<>();

    /**
     * Only records and prints; Unity delivers the message to the game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sent.add(new String[] {gameObject, method, message});
        System.out.println("Unity <- " + gameObject + "." + method + "(\"" + message + "\")");
    }
}
