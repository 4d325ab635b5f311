/*
 * A plain stand-in for the plug-in base that the game's Unity launcher hands its plug-ins, which is
 * not available here. A plug-in gets the engine's current activity as its context when it is made,
 * and the launcher forwards the activity's lifecycle to these methods, which do nothing here.
 */
package com.sytenia.platform.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class NianticPlugin {
    protected Context context;

    public NianticPlugin() {
        context = UnityPlayer.currentActivity;
    }

    public void onCreate(Bundle bundle) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onNewIntent(Intent intent) {
    }
}
