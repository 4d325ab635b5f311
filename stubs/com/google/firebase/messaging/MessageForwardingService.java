/*
 * A plain stand-in for the Firebase message forwarder of the Unity Firebase SDK, which is not
 * available here. It takes each forwarded intent, logs it, keeps it in receivedIntents and stops.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageForwardingService extends Service {
    private static final String TAG = "MessageForwardingService";

    public static final List<Intent> receivedIntents = Collections.synchronizedList(new ArrayList<>());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.i(TAG, "Forwarded " + intent + " extras " + intent.getExtras());
            receivedIntents.add(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
