package com.sytenia.background.awareness

import android.location.Location
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private const val TAG = "LocationManager"

/**
 * Refreshes the stored last known location and returns true only when a non-null fix was saved. It
 * blocks for up to about four seconds, two per task. Tasks.await refuses the main thread, which
 * here just yields false.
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
    
    val location = locationTask.result
    if (location != null) {
        LocationManager.setLastKnownLocation(
            doubleArrayOf(location.latitude, location.longitude)
        )
        return true
    } else {
        return false
    }
}

/**
 * Returns false on timeout, failure or interruption instead of throwing. It returns true only if
 * the task succeeded within the limit.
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
