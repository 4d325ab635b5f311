/*
 * Forwards host lifecycle callbacks to ClientKt: resuming starts the background service, and
 * permission and activity results both go to handleActivityResult by request code.
 */
package com.sytenia.adventuresync;

import android.content.Intent;

import com.sytenia.background.ClientKt;
import com.sytenia.platform.launcher.NianticPlugin;

public class AdventureSyncActivity extends NianticPlugin {

    @Override
    public void onResume() {
        ClientKt.initializeBackgroundService(context);
    }

    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // A permission result has no Intent, so null is passed, and the permissions and
        // grantResults arrays are not forwarded.
        ClientKt.handleActivityResult(requestCode, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ClientKt.handleActivityResult(requestCode, data);
    }
}
