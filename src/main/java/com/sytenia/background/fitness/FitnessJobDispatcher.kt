/*
 * Schedules FitnessWorker through WorkManager: a one-off run now, a unique periodic run at the
 * configured wake-up interval, and cancellation of both. Both requests need a connected network
 * and carry separate tags, and unscheduleFitnessJob cancels by those tags.
 */
package com.sytenia.background.fitness

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.sytenia.background.Defaults
import java.util.concurrent.TimeUnit

private const val SINGLE_TAG = "hh-fitness-job-service-single"
private const val RECURRING_TAG = "hh-fitness-job-service-recurring"

class FitnessJobDispatcher(
    private val context: Context
) {

    private val workManager = WorkManager.getInstance(context)

    /**
     * Read once, when the dispatcher is built, so a later change in Defaults applies only to a new
     * dispatcher. WorkManager raises a period below its 15-minute minimum to that minimum.
     */
    private val intervalMinutes = Defaults(context).backgroundWakeUpIntervalMinutes // minutes

    // network constraints
    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun triggerFitnessJob() {
        Log.d("FitnessJobDispatcher", "triggerFitnessJob")
        // With zero initial delay, it runs as soon as the network constraint holds.
        val singleWork = OneTimeWorkRequest.Builder(FitnessWorker::class.java)
            .addTag(SINGLE_TAG)
            .setInitialDelay(0L, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .build()
        workManager.enqueue(singleWork)
    }

    fun scheduleFitnessJob() {
        Log.d("FitnessJobDispatcher", "FitnessWorker will wake up approximately every $intervalMinutes minutes")
        // Example: an interval of 60 gives a period of 60 minutes, and each run still waits for a
        // connected network.
        val recurringWork = PeriodicWorkRequest.Builder(
            FitnessWorker::class.java, intervalMinutes.toLong(), TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .addTag(RECURRING_TAG)
            .build()

        // KEEP leaves an already enqueued period running, so repeated calls schedule it once.
        workManager.enqueueUniquePeriodicWork(
            RECURRING_TAG,
            ExistingPeriodicWorkPolicy.KEEP,
            recurringWork
        )
    }

    fun unscheduleFitnessJob() {
        Log.d("FitnessJobDispatcher", "unscheduleFitnessJob")
        // Cancelling both tags removes a pending single run and the periodic schedule, and stops
        // runs already in progress.
        workManager.cancelAllWorkByTag(SINGLE_TAG)
        workManager.cancelAllWorkByTag(RECURRING_TAG)
    }
}
