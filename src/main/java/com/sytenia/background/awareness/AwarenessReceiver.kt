/*
 * Turns geofencing broadcasts into background work: onReceive keeps the broadcast open with
 * goAsync, then on the IO dispatcher parses the intent into a GeofencingEvent, wraps it in
 * AwarenessJobData for AwarenessWorker.launchWork and finishes the pending result.
 */
package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.GeofencingEvent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AwarenessReceiver : BroadcastReceiver(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("LocationManager", "AwarenessReceiver received intent $intent")

        val pendingResult = goAsync()
        launch {
            val geofencingEvent = GeofencingEvent.fromIntent(intent)
            val jobData = AwarenessJobData(geofencingEvent)

            AwarenessWorker.launchWork(context, jobData)

            // Finishing only after launchWork returns keeps the broadcast open until the work has
            // been handed off.
            pendingResult.finish()
        }
    }
}
