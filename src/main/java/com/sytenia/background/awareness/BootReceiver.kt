package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.sytenia.background.GameData
import java.util.concurrent.TimeUnit

/**
 * A broadcast receiver that listens for boot completed alerts and then schedules the boot worker.
 */
class BootReceiver : BroadcastReceiver() {
    private val TAG = "BootReceiver"

    /**
     * Schedules the boot job after the phone has been rebooted, if the awareness service was
     * initialized.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // A null action also returns here, since equals on a null String? is false against a
        // non-null value.
        if (!intent.action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            return
        }
        

        Log.i(TAG, "Received system boot")

        val state = GameData(context)
        // Nothing is scheduled unless GameData recorded that the awareness service was set up.
        if (!state.awarenessServiceInitialized) {
            Log.i(TAG, "Awareness service not initialized, exiting")
            return
        }

        Log.i(TAG, "Awareness service initialized, scheduling job")

        // Build a job request that will be executed after a short delay.

        // Enqueue a regular work request
        val builder = OneTimeWorkRequest.Builder(BootWorker::class.java)
        // This is a plain enqueue, not unique work, so every boot broadcast that passes the check
        // adds another BootWorker run two minutes later.
        builder.setInitialDelay(2, TimeUnit.MINUTES)
        builder.addTag("hh-awareness-boot-job-service")
        val oneTimeWorkRequest: OneTimeWorkRequest = builder.build()

        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest)
    }
}
