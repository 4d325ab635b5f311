/*
 * A plain stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity, which is not
 * available here: an Activity that makes its UnityPlayer in onCreate (which sets
 * UnityPlayer.currentActivity) and quits it in onDestroy.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }

    @Override
    protected void onDestroy() {
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onDestroy();
    }
}
