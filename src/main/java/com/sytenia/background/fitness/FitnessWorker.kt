/*
 * Runs one fitness wake-up as a coroutine worker. It loads the native libraries chosen by
 * SensorPreferences' playgroundBuild and sets up the service bridge. When every permission FITNESS
 * needs is granted, it starts the native service controller; otherwise it records a
 * PermissionsMissing event and stops.
 */
package com.sytenia.background.fitness

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sytenia.background.Services
import com.sytenia.background.initServiceBridge
import com.sytenia.background.loadNativeLibraries
import com.sytenia.background.initServiceController
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.background.recordEvent
import com.sytenia.background.sensor.SensorPreferences

private const val TAG = "FitnessWorker"
private const val FITNESS_SERVICE = "FitnessService"

/**
 * Wakes the native controller, which reads and uploads the fitness data itself.
 */
class FitnessWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // The native libraries load first, ahead of the bridge and controller calls below.
        loadNativeLibraries(SensorPreferences(applicationContext).playgroundBuild)
        initServiceBridge(applicationContext)

        Log.d(TAG, "Starting FitnessWorker job.")
        if (!PermissionsManager(applicationContext).allPermissionsGrantedFor(Services.FITNESS)) {
            Log.i(TAG, "Ending FitnessWorker job: Not all permissions granted.")
            recordEvent(FITNESS_SERVICE, "PermissionsMissing", Services.FITNESS)
            // Success, so WorkManager does not retry this run.
            return Result.success()
        }

        // A failed controller start is only logged; the job still returns success, so WorkManager
        // does not retry it.
        if (!initServiceController(applicationContext)) {
            Log.i(TAG, "Failed to initialize serviceController.")
        }
        Log.i(TAG, "Ending FitnessWorker job")
        return Result.success()
    }
}
