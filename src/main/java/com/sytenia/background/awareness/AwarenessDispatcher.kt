package com.sytenia.background.awareness

import android.content.Context
import android.util.Log
import androidx.work.WorkManager
import com.sytenia.background.GameData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val TAG = "AwarenessDispatcher"

/**
 * Starts and shuts down the awareness service: visit monitoring and the awareness job.
 */
class AwarenessDispatcher(private val context: Context) {

    fun startService() {
        Log.d(TAG, "startService")
        GameData(context).awarenessServiceInitialized = true
        val locationManager = LocationManager(context)
        // The location tasks are awaited, which the main thread may not do.
        CoroutineScope(Dispatchers.IO).launch {
            locationManager.startMonitoringVisits()
            AwarenessWorker.launchWork(context, AwarenessJobData.START_ACTION)
        }
    }

    fun shutdownService() {
        Log.d(TAG, "shutdownService")
        GameData(context).awarenessServiceInitialized = false
        val locationManager = LocationManager(context)
        CoroutineScope(Dispatchers.IO).launch {
            locationManager.stopMonitoringVisits()
        }
        WorkManager.getInstance(context).cancelAllWorkByTag(AwarenessWorker.AWARENESS_JOB_TAG)
    }
}
