/*
 * A plain stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which is not available
 * here. It keeps the current activity as the engine does, logs each message sent to a Unity object
 * and keeps it in sentMessages, and keeps the players that have not quit in livePlayers.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "Unity";

    /** One message to a Unity object: the object's name, its method and the message. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    /** The activity the engine runs in, set when a player is made for it. */
    public static Activity currentActivity;

    /** Every message sent through UnitySendMessage, oldest first. */
    public static final List<Message> sentMessages = Collections.synchronizedList(new ArrayList<>());

    /** The players made and not yet quit. */
    public static final List<UnityPlayer> livePlayers = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) {
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        livePlayers.add(this);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message sent = new Message(gameObject, method, message);
        Log.i(TAG, "UnitySendMessage " + sent);
        sentMessages.add(sent);
    }

    /** Ends this player; a quit player is no longer live. */
    public void quit() {
        Log.i(TAG, "quit");
        livePlayers.remove(this);
    }
}
