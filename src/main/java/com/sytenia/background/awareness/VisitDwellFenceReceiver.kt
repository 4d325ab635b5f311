/*
 * Handles geofence broadcasts. Error events and transitions other than dwell are logged and
 * dropped. On a dwell, the receiver asks the geofencing client to remove the visit dwell fence,
 * then hands the rest of the work to visitDwellFenceOnReceive on an IO coroutine. It passes along
 * the PendingResult from goAsync so the broadcast can stay open after onReceive returns.
 */
package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationServices
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VisitDwellFenceReceiver : BroadcastReceiver(), CoroutineScope {

    /**
     * Each launch runs on the IO dispatcher. This context carries no Job, so nothing cancels the
     * launched work when the receiver is done.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent)
        val geofencingClient = LocationServices.getGeofencingClient(context)

        Log.i("VisitDwellFence", "Dwell fence fired: ${event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL}")

        if (event.hasError()) {
            Log.e("VisitDwellFence", GeofenceStatusCodes.getStatusCodeString(event.errorCode))
            return
        }

        if (event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            return
        }

        // The removal is asynchronous and not awaited, so the launch below runs whether or not the
        // removal succeeds.
        geofencingClient.removeGeofences(listOf(VISIT_DWELL_FENCE_ID))
            .addOnSuccessListener { Log.i("VisitDwellFence", "Successfully removed visit dwell fence") }
            .addOnFailureListener { Log.e("VisitDwellFence", "Failed to remove visit dwell fence") }

        // goAsync must be called inside onReceive. It keeps the broadcast active until finish is
        // called on the returned PendingResult.
        val pendingResult = goAsync()

        launch {
            visitDwellFenceOnReceive(context, pendingResult)
        }
    }
}
