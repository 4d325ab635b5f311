/*
 * Turns activity transitions into a visit dwell fence: onReceive saves the last transition per
 * activity type in AwarenessPreferences and checks whether the batch marks a stop and whether
 * enough time has passed since the last visit. It then keeps the broadcast open with goAsync while
 * an IO coroutine gets a fresh location and registers a dwell-only geofence. That fence reports to
 * VisitDwellFenceReceiver, and a successful add stamps lastDwellFenceCreatedMs.
 */
package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.sytenia.background.GetPendingIntentBroadcastWithFlag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val TAG = "VisitActivityReceiver"

/** The reserved id of the visit dwell fence; LocationManager.clearGeofences never removes it. */
const val VISIT_DWELL_FENCE_ID = "c4bbf68a-6fad-4ad9-911e-02e07cb19141"

/**
 * Receives the activity transitions that LocationManager.startMonitoringVisits asks for. When the
 * user becomes still or stops walking, and the last visit is long enough ago, it adds the visit
 * dwell fence at the current location; VisitDwellFenceReceiver gets its dwell.
 */
class VisitActivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityTransitionResult.hasResult(intent)) {
            return
        }
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        val prefs = AwarenessPreferences(context)

        // A mutable copy of the stored map, or an empty map when none is stored.
        val recentActivity = HashMap(prefs.recentActivity ?: emptyMap())
        var visitTransition = false
        for (event in result.transitionEvents) {
            Log.i(TAG, "Activity transition: $event")
            // Later events of the same activity type overwrite earlier ones, so the map ends with
            // each type's last transition from this batch.
            recentActivity[event.activityType] = event.transitionType
            // Entering STILL or leaving WALKING marks a possible stop; one such event anywhere in
            // the batch is enough.
            if ((event.activityType == DetectedActivity.STILL &&
                    event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) ||
                (event.activityType == DetectedActivity.WALKING &&
                    event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_EXIT)
            ) {
                visitTransition = true
            }
        }
        // Saved before the visit checks, so transitions are kept even when no fence follows.
        prefs.recentActivity = recentActivity

        if (!visitTransition) {
            return
        }
        val nowMs = System.currentTimeMillis()
        // Example: last visit at 1,000,000 ms, minimum gap 600,000 ms, now 1,500,000 ms gives
        // 500,000 < 600,000, so no fence is added.
        if (nowMs - prefs.lastVisitTimeMs < prefs.minTimeBetweenVisitsMs) {
            Log.i(TAG, "Too soon after the last visit, no visit dwell fence")
            return
        }

        val locationClient = LocationServices.getFusedLocationProviderClient(context)
        val geofencingClient = LocationServices.getGeofencingClient(context)
        // goAsync keeps the broadcast alive after onReceive returns; finish below releases it once
        // addVisitDwellFence returns, including through its early return.
        val pendingResult = goAsync()
        // The location and geofencing tasks are awaited, which the main thread may not do.
        CoroutineScope(Dispatchers.IO).launch {
            addVisitDwellFence(context, prefs, locationClient, geofencingClient, nowMs)
            pendingResult.finish()
        }
    }

    private fun addVisitDwellFence(
        context: Context,
        prefs: AwarenessPreferences,
        locationClient: FusedLocationProviderClient,
        geofencingClient: GeofencingClient,
        nowMs: Long
    ) {
        // lastKnownLocation is read only after updateLocation reports success; index 0 is used as
        // latitude and index 1 as longitude.
        if (!locationClient.updateLocation()) {
            Log.e(TAG, "No current location, no visit dwell fence")
            return
        }
        val location = LocationManager.lastKnownLocation
        // A dwell-only circle around the current point. It fires after the user stays inside for
        // visitDwellTimeMs and expires after visitDwellExpirationTimeMs. The loitering delay is
        // converted with toInt because the builder takes an Int.
        val fence = Geofence.Builder()
            .setRequestId(VISIT_DWELL_FENCE_ID)
            .setCircularRegion(location[0], location[1], prefs.visitDwellRadiusMeters)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)
            .setLoiteringDelay(prefs.visitDwellTimeMs.toInt())
            .setExpirationDuration(prefs.visitDwellExpirationTimeMs)
            .build()
        // INITIAL_TRIGGER_DWELL lets a device that is already inside report dwell. This is the
        // expected case, since the fence is centred where the user is.
        val request = GeofencingRequest.Builder()
            .addGeofence(fence)
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
            .build()
        val intent = Intent("com.sytenia.VisitDwellFence", null, context, VisitDwellFenceReceiver::class.java)
        // The mutable broadcast PendingIntent lets Play services attach the geofencing event that
        // VisitDwellFenceReceiver reads.
        val task = geofencingClient.addGeofences(request, GetPendingIntentBroadcastWithFlag(context, intent))
        if (task.await(5000)) {
            Log.i(TAG, "Added visit dwell fence at (${location[0]}, ${location[1]})")
            // Stamped with the time of the triggering broadcast, not the time the add completed.
            prefs.lastDwellFenceCreatedMs = nowMs
        } else {
            Log.e(TAG, "Failed to add visit dwell fence")
        }
    }
}
