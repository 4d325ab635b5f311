/*
 * Records a push-opened telemetry event when an activity is created or gets a new intent carrying
 * a marketing Firebase message. onCreate and onNewIntent hand the intent to the static
 * writeOmniPushTelemetry. That method checks the extras, initializes the TelemetryManager config
 * if needed, builds a nested proto holding the message id and the open time, and writes it to
 * disk. The other lifecycle hooks do nothing.
 */
package com.calrarix.platform.omni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calrarix.platform.analytics.telemetry.CommonTelemetry;
import com.calrarix.platform.analytics.telemetry.CommonTelemetryOmni;

public class OmniActivityWrapper {

    public static final String FCM_MESSAGE_ID_KEY = "google.message_id";
    public static final String FCM_TYPE_KEY = "type";
    public static final String FCM_MARKETING_TYPE = "marketing";
    public static final String FCM_SENT_TIME_KEY = "google.sent_time";

    public static final String TAG = OmniActivityWrapper.class.getSimpleName();

    public void onCreate(Activity activity) {
        // This check only skips the call, since writeOmniPushTelemetry also returns false on a
        // null intent.
        if (activity.getIntent() != null) {
            writeOmniPushTelemetry(activity.getIntent(), activity);
        }
    }

    public void onNewIntent(Intent intent, Activity activity) {
        writeOmniPushTelemetry(intent, activity);
    }

    public void onStart(Activity activity) {
        // Do nothing.
    }

    public void onResume(Activity activity) {
        // Do nothing.
    }

    public void onPause(Activity activity) {
        // Do nothing.
    }

    public void onStop(Activity activity) {
        // Do nothing.
    }

    /**
     * Writes telemetry when a user opens firebase notifications.
     * @param intent The intent to scan
     * @return False on any errors
     */
    public static boolean writeOmniPushTelemetry(Intent intent, Activity activity) {
        if (intent == null || activity == null) {
            Log.d(TAG, "writeOmniPushTelemetry intent is missing");
            return false;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.d(TAG, "writeOmniPushTelemetry no extras");
            return false;
        }

        // Only marketing messages count: both keys must be present and the type must equal
        // "marketing" exactly. For example, type "data" or a missing message id returns false
        // without logging.
        if (!bundle.containsKey(FCM_MESSAGE_ID_KEY)
                || !bundle.containsKey(FCM_TYPE_KEY)
                || !FCM_MARKETING_TYPE.equals(bundle.getString(FCM_TYPE_KEY))) {
            return false;
        }

        Log.d(TAG, "Firebase message found.");

        // The telemetry config is initialized on first use, with the activity, before the write
        // below.
        if (!TelemetryManager.getConfigInitialized()) {
            TelemetryManager.initializeConfig(activity);
        }

        final String messageId = bundle.getString(FCM_MESSAGE_ID_KEY);

        // The open time is taken at this call, in epoch milliseconds.
        CommonTelemetryOmni.CommonTelemetryOmniPushOpened commonTelemetry =
                CommonTelemetryOmni.CommonTelemetryOmniPushOpened.newBuilder()
                    .setPushId(messageId)
                    .setOpenedTimestampMs(System.currentTimeMillis())
                    .build();

        // The push event is wrapped as the omni-push-opened field of the common telemetry proto,
        // which is the object written to disk.
        CommonTelemetry.ApprovedCommonTelemetryProto telemetryProto =
                CommonTelemetry.ApprovedCommonTelemetryProto.newBuilder()
                        .setOmniPushOpened(commonTelemetry)
                        .build();

        TelemetryManager.writeTelemetryToDisk(telemetryProto);

        Log.d(TAG, "Writing telemetry: " + telemetryProto.toString());

        return true;
    }
}
