/*
 * Wraps Google Play services clients to register and remove geofences, read the device's last
 * location and subscribe to activity transitions, blocking on each returned Task through the await
 * extension at the bottom. Successfully added geofences are mirrored as a JSON array in
 * AwarenessPreferences; removals either rewrite that array without one identifier or clear it
 * entirely. Location reads go through the updateLocation extension, which writes coordinates into
 * the shared companion array that currentLocation then returns. Every public method can block its
 * calling thread for seconds, so callers must stay off the main thread; only currentLocation
 * checks this itself.
 */
package com.sytenia.background.awareness

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.sytenia.background.GetPendingIntentBroadcastWithFlag
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * File-level so the extension functions below log under the same tag as the class.
 */
private const val TAG = "LocationManager"

class LocationManager(private val context: Context) : CoroutineScope {
    private val activityClient: ActivityRecognitionClient
    private val geofencingClient: GeofencingClient
    private val locationClient: FusedLocationProviderClient
    /**
     * Lazy, so preferences are only opened on the first read or write of the saved geofence list.
     */
    private val prefs by lazy { AwarenessPreferences(context) }
    private val gson = Gson()
    /**
     * Upper bound for geofence add and remove tasks; visit monitoring and location reads use a
     * fixed 2000 ms instead.
     */
    private val TASK_TIMEOUT_MS: Long = 5000

    /**
     * Shared by every instance and written only by updateLocation; it reads (0.0, 0.0) until a
     * location has been stored.
     */
    companion object {
        // This implementation is not thread safe
        var lastKnownLocation = doubleArrayOf(0.0, 0.0)
    }

    // Pending intent to be broadcasted when geofence entering/exiting events occur
    private val intent = Intent("com.sytenia.GeofenceTransition", null, context, AwarenessReceiver::class.java)

    /**
     * The getter builds a new single-thread executor on each access, so each coroutine launched in
     * this scope gets its own dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    init {
        this.activityClient = ActivityRecognition.getClient(context)
        this.geofencingClient = LocationServices.getGeofencingClient(context)
        this.locationClient = LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * All geofence registrations share this intent, so every transition is broadcast to
     * AwarenessReceiver.
     */
    private fun getPendingIntent(): PendingIntent {
        return GetPendingIntentBroadcastWithFlag(context, intent)
    }

    /**
     * Appends without checking identifiers, so adding the same identifier twice stores two
     * entries.
     */
    private fun saveGeofence(geofence: AndroidGeofence) {
        val fences = getAllGeofences() + geofence

        val fencesString = gson.toJson(fences)
        prefs.savedAndroidGeofences = fencesString
    }

    /**
     * A null parse result, as after clearSavedGeofences, falls back to an empty list.
     */
    private fun getAllGeofences(): List<AndroidGeofence> {
        return gson
                .fromJson(
                        prefs.savedAndroidGeofences,
                        Array<AndroidGeofence>::class.java
                )
                ?.toList()
                ?: emptyList()
    }

    private fun clearSavedGeofences() {
        prefs.savedAndroidGeofences = ""
    }

    /**
     * Registers a geofence that broadcasts the entry, exit or dwell transitions of the device
     * and saves it locally on success.
     */
    fun addGeofence(
            identifier: String,
            latitudeDeg: Double,
            longitudeDeg: Double,
            radiusM: Double,
            dwellTimeMs: Long,
            onEnter: Boolean,
            onExit: Boolean
    ): Boolean {
        // Flags are combined by addition, which matches a bitwise OR because each constant is a
        // distinct bit added at most once; enter plus exit gives 1 + 2 = 3.
        var transitionType: Int = 0
        var initialTrigger: Int = 0
        if (onEnter) {
            transitionType += Geofence.GEOFENCE_TRANSITION_ENTER
            initialTrigger += GeofencingRequest.INITIAL_TRIGGER_ENTER
        }

        if (onExit) {
            transitionType += Geofence.GEOFENCE_TRANSITION_EXIT
            initialTrigger += GeofencingRequest.INITIAL_TRIGGER_EXIT
        }

        // Dwell is enabled only for a positive time; toInt keeps the low 32 bits, so values above
        // Int.MAX_VALUE wrap.
        var dwellArg = 0
        if (dwellTimeMs > 0) {
            transitionType += Geofence.GEOFENCE_TRANSITION_DWELL
            initialTrigger += GeofencingRequest.INITIAL_TRIGGER_DWELL
            dwellArg = dwellTimeMs.toInt()
        }

        // Never expires and asks for responsiveness 0; the loitering delay stays 0 when dwell is
        // off.
        val geofence =
                Geofence.Builder()
                        .setRequestId(identifier)
                        .setCircularRegion(
                                latitudeDeg,
                                longitudeDeg,
                                radiusM.toFloat()
                        )
                        .setTransitionTypes(transitionType)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setNotificationResponsiveness(0)
                        .setLoiteringDelay(dwellArg)
                        .build()

        val pendingIntent = getPendingIntent()
        Log.d(TAG, "Creating transition fence: $transitionType")
        val geofencingRequest =
                GeofencingRequest.Builder()
                        .addGeofence(geofence)
                        .setInitialTrigger(initialTrigger)
                        .build()
        val addGeofencesTask =
                geofencingClient.addGeofences(
                        geofencingRequest,
                        pendingIntent
                )
        // The geofence is saved locally only after Play services confirms it; on failure or
        // timeout nothing is stored and false is returned.
        if (addGeofencesTask.await(TASK_TIMEOUT_MS)) {
            Log.i(
                    TAG,
                    "Successfully added geofence $identifier at ($latitudeDeg, $longitudeDeg)"
            )
            saveGeofence(
                    AndroidGeofence(
                            identifier,
                            latitudeDeg,
                            longitudeDeg,
                            radiusM
                    )
            )
            return true
        } else {
            Log.e(TAG, "Failed to add geofence $identifier at ($latitudeDeg, $longitudeDeg)")
            return false
        }
    }

    /**
     * Removes the given identifiers except the reserved VISIT_DWELL_FENCE_ID; ["a",
     * VISIT_DWELL_FENCE_ID] removes only "a", and a list holding only the reserved id returns true
     * without any call.
     */
    fun clearGeofences(identifiers: Array<String>): Boolean {
        // The beacon geofence id is reserved for the beacon region
        // We should not remove it while removing other geofences
        val filteredList = arrayListOf<String>()
        for (i in identifiers) {
          if(i != VISIT_DWELL_FENCE_ID) {
            filteredList.add(i)
          }
        }

        // Early return when filtered list has no elements to avoid failure
        if(filteredList.isEmpty()) {
            Log.i(TAG, "No geofences to remove")
            return true
        }

        val removeTask = geofencingClient.removeGeofences(filteredList)
        if (removeTask.await(TASK_TIMEOUT_MS)) {
            Log.i(TAG, "Successfully cleared all geofences")
            // Wipes the whole saved list, including entries that were not among the identifiers
            // removed.
            clearSavedGeofences()
            return true
        } else {
            Log.e(TAG, "Failed to clear all geofences")
            return false
        }
    }

    /**
     * Unlike clearGeofences, this does not skip VISIT_DWELL_FENCE_ID; on success the saved list is
     * rewritten without entries carrying that identifier.
     */
    fun clearGeofence(identifier: String): Boolean {
        val identifiers = mutableListOf(identifier)
        val removeTask = geofencingClient.removeGeofences(identifiers)
        if (removeTask.await(TASK_TIMEOUT_MS)) {
            Log.i(TAG, "Successfully cleared geofence $identifier")
            prefs.savedAndroidGeofences = gson.toJson(getAllGeofences().filter { it.identifier != identifier })
            return true
        } else {
            Log.e(TAG, "Failed to clear geofence $identifier")
            return false
        }
    }

    /**
     * Returns (0.0, 0.0) on the main thread or when updateLocation fails, otherwise the array
     * updateLocation just stored.
     */
    fun currentLocation(): DoubleArray {
        Log.i(TAG, "Called currentLocation()")
        // updateLocation can block for two 2-second waits, so the call is refused on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.i(TAG, "Attempted to get location on main thread")
            return doubleArrayOf(0.0, 0.0)
        }
        val success = locationClient.updateLocation()
        if (success) {
            return lastKnownLocation
        } else {
            return doubleArrayOf(0.0, 0.0)
        }
    }

    /**
     * Subscribes to STILL-entered and WALKING-exited transitions, broadcast to
     * VisitActivityReceiver; a failed request is only logged.
     */
    fun startMonitoringVisits() {
        val userGoing =
                ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build()
        val userComing =
                ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build()

        val transitions = listOf(userGoing, userComing)
        val request = ActivityTransitionRequest(transitions)
        
        // Pending intent to be broadcasted when activity transition events occur
        val still_activity_entry_intent =
                Intent(
                        "com.sytenia.DetectedStillActivityAction",
                        null,
                        context,
                        VisitActivityReceiver::class.java
                )
        // Built from the same action and component as in stopMonitoringVisits, so the later
        // removal targets this registration.
        val still_activity_pending_intent = GetPendingIntentBroadcastWithFlag(context, still_activity_entry_intent)

        val requestTask =
                activityClient.requestActivityTransitionUpdates(request, still_activity_pending_intent)
        if (requestTask.await(2000)) {
            Log.i(TAG, "Successfully started visit monitoring")
        } else {
            Log.e(TAG, "Failed to start visit monitoring")
        }
    }

    fun stopMonitoringVisits() {
        Log.i(TAG, "Stop monitoring visits")
        // Pending intent to be broadcasted when activity transition events occur
        val still_activity_entry_intent =
                Intent(
                        "com.sytenia.DetectedStillActivityAction",
                        null,
                        context,
                        VisitActivityReceiver::class.java
                )
        val still_activity_pending_intent = GetPendingIntentBroadcastWithFlag(context, still_activity_entry_intent)
        val deregisterTask =
                activityClient.removeActivityTransitionUpdates(still_activity_pending_intent)
        // Also removes the VISIT_DWELL_FENCE_ID geofence that clearGeofences never touches; both
        // tasks start before either is awaited, so they run concurrently.
        val removeVisitDwellBeaconTask = geofencingClient.removeGeofences(listOf(VISIT_DWELL_FENCE_ID))

        if (deregisterTask.await(2000)) {
            Log.i(TAG, "Successfully stopped visit monitoring")
        } else {
            Log.e(TAG, "Failed to stop visit monitoring")
        }

        if (removeVisitDwellBeaconTask.await(2000)) {
            Log.i(TAG, "Successfully removed visit dwell fence")
        } else {
            Log.e(TAG, "Failed to remove visit dwell fence")
        }
    }
}

/**
 * Checks location availability first and reads lastLocation only when it is reported available,
 * waiting up to 2000 ms for each; it returns true only when a non-null location was written to
 * lastKnownLocation.
 */
fun FusedLocationProviderClient.updateLocation(): Boolean {
    val availabilityTask = try {
        locationAvailability
    } catch (e: Exception) {
        Log.e(TAG, "Location not available: $e")
        null
    }
    if (availabilityTask == null) {
        return false
    }

    var locationTask: Task<Location>? = null
    val taskResult = availabilityTask.await(2000)
    if (taskResult) {
        // A successful await means the task completed with a result, so the non-null assertion
        // relies on that.
        val locationAvailability = availabilityTask.result!!
        if (locationAvailability.isLocationAvailable) {
            locationTask = try {
                lastLocation
            } catch (e: Exception) {
                null
            }
        } else {
            Log.e(TAG, "Location is not available")
        }
    } else {
        Log.e(TAG, "Location is not available: task failed")
    }
    if (locationTask == null) {
        return false
    }

    val awaitResult = locationTask.await(2000)
    if (!awaitResult) {
        return false
    }
    
    // The task can succeed with a null location when no fix is cached; then false is returned and
    // the shared value is left unchanged.
    val location = locationTask.result
    if (location != null) {
        LocationManager.lastKnownLocation = doubleArrayOf(location.latitude, location.longitude)
        return true
    } else {
        return false
    }
}

/**
 * Blocks the calling thread up to the given milliseconds and returns true only if the task
 * finished successfully in time; timeouts and every other exception, including the one Tasks.await
 * throws on the main thread, are logged and yield false.
 */
fun <T> Task<T>.await(milliseconds: Long): Boolean {
    return try {
        Tasks.await(this, milliseconds, TimeUnit.MILLISECONDS)
        isSuccessful
    } catch (e: TimeoutException) {
        Log.e(TAG, "Task timed out: $e")
        false
    } catch (e: Exception) {
        Log.e(TAG, "Await failed: $e")
        false
    }
}
