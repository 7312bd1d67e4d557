// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (not the real library): holds the
// current activity and records every message sent to the game's scripts (log + a list tests read).
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    private static final List<String> messages = new ArrayList<>();

    /**
     * Only logs and keeps the message text, dropping object and method, where Unity calls the
     * named method on the named GameObject.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + object + "." + method + ": " + message);
        synchronized (messages) {
            messages.add(message);
        }
    }

    /** Test reader: the message texts sent so far, in order (a copy). */
    public static List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Test reader: forgets the messages recorded so far. */
    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
