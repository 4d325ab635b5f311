package com.sytenia.background.awareness

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Scheduled by BootReceiver after a reboot: starts the awareness service again.
 */
class BootWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    override fun doWork(): Result {
        Log.i("BootWorker", "Restarting the awareness service after boot")
        AwarenessDispatcher(applicationContext).startService()
        return Result.success()
    }
}
