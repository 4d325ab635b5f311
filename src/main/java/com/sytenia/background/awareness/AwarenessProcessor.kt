package com.sytenia.background.awareness

import android.content.Context
import android.util.Log
import com.sytenia.background.GameData
import com.sytenia.background.Services
import com.sytenia.background.initServiceBridge
import com.sytenia.background.loadNativeLibraries
import com.sytenia.background.initServiceController
import com.sytenia.background.recordEvent

private const val TAG = "AwarenessProcessor"
private const val AWARENESS_SERVICE = "AwarenessService"

/**
 * Hands one awareness job to the native service controller: records what happened, then starts
 * the controller, which acts on it (through LocationManager for fences and location).
 */
class AwarenessProcessor(private val context: Context, private val data: AwarenessJobData) {

    suspend fun run() {
        loadNativeLibraries(AwarenessPreferences(context).playgroundBuild)
        initServiceBridge(context)

        Log.i(TAG, "Processing awareness action: ${data.awarenessAction}")
        if (data.awarenessAction == AwarenessJobData.GEOFENCE_ACTION) {
            // One record per triggering fence, each with the event's transition.
            for (id in data.geofenceIds) {
                recordEvent(AWARENESS_SERVICE, "${data.geofenceEvent.name}:$id", Services.AWARENESS)
            }
            GameData(context).geofenceUpdateTimestampMs = System.currentTimeMillis()
        } else {
            recordEvent(AWARENESS_SERVICE, data.awarenessAction, Services.AWARENESS)
        }

        if (!initServiceController(context)) {
            Log.e(TAG, "Failed to initialize serviceController for ${data.awarenessAction}")
        }
    }
}
