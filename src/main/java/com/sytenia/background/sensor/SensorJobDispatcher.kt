/*
 * Queues SensorWorker runs through WorkManager: a one-off run on demand, a recurring run every
 * configured interval, and cancellation of both. Every request requires a connected network.
 * SensorPreferences holds the shared state: isScheduled decides whether the periodic work is
 * enqueued again, and lastUploadTimeMs is primed on scheduling and zeroed on unscheduling.
 * Unscheduling also stops SensorListenerService.
 */
package com.sytenia.background.sensor

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.sytenia.background.Defaults
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class SensorJobDispatcher(
    private val context: Context
) {

    private val workManager = WorkManager.getInstance(context)

    /**
     * Read once when the dispatcher is built, so a changed setting only takes effect in a new
     * instance that schedules while isScheduled is false; WorkManager raises periodic intervals
     * below 15 minutes to 15.
     */
    private val intervalMinutes = Defaults(context).backgroundWakeUpIntervalMinutes // minutes

    // network constraints
    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun triggerSensorJob() {
        Log.d("SensorJobDispatcher", "triggerSensorJob")
        val singleWorkToTriggerSensor = OneTimeWorkRequest.Builder(SensorWorker::class.java)
            .addTag("hh-sensor-job-service-single")
            .setInitialDelay(0L, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .build()
        // Plain enqueue, so repeated calls can queue several runs; they share one tag and are all
        // cancelled together by unscheduleSensorJob.
        workManager.enqueue(singleWorkToTriggerSensor)
    }

    fun scheduleSensorJob() {
        Log.d("SensorJobDispatcher", "scheduleSensorJob")
        val prefs = SensorPreferences(context)
        // prime the last upload time if it has not been set yet
        if (prefs.lastUploadTimeMs == 0L) {
            prefs.lastUploadTimeMs = Calendar.getInstance().apply { time = Date() }.timeInMillis
        }

        // Before scheduling the job, check if it's already been scheduled
        val scheduled = prefs.isScheduled

        // The flag persists, so enqueueing with REPLACE happens only when it is false, for example
        // on first use or after unscheduleSensorJob.
        if (!scheduled) {
            Log.d("SensorJobDispatcher", "SensorWorker will wake up approximately every $intervalMinutes minutes")
            val recurringWork = PeriodicWorkRequest.Builder(
                SensorWorker::class.java, intervalMinutes.toLong(), TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .addTag("hh-sensor-job-service-recurring")
                .build()

            workManager.enqueueUniquePeriodicWork(
                "hh-sensor-job-service-recurring",
                ExistingPeriodicWorkPolicy.REPLACE,
                recurringWork
            )

            // Mark the job as scheduled
            prefs.isScheduled = true
        }
    }

    fun unscheduleSensorJob() {
        Log.d("SensorJobDispatcher", "unscheduleSensorJob")
        val prefs = SensorPreferences(context)
        // clear the last upload/sample times, since we're not tracking anymore
        prefs.lastSampleTimeMs = 0
        prefs.lastUploadTimeMs = 0

        // The periodic work's unique name is the same string as its tag, so cancelling by tag also
        // removes it.
        workManager.cancelAllWorkByTag("hh-sensor-job-service-single")
        workManager.cancelAllWorkByTag("hh-sensor-job-service-recurring")
        prefs.isScheduled = false

        val stopServiceIntent = Intent(context, SensorListenerService::class.java)
        context.stopService(stopServiceIntent)
    }
}
