/*
 * Runs a background job that uploads step and other fitness samples stored in preferences. doWork
 * loads the native libraries and the service bridge, checks permissions, and starts
 * SensorListenerService. It then stops early if the last upload was under a minute ago, or if no
 * samples are stored. Otherwise it decodes the stored JSON samples, attaches a data source to each
 * one, and hands them to processFitnessSamples. The job finishes only after that call's completion
 * callback has run.
 */
package com.sytenia.background.sensor

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.sytenia.background.Defaults
import com.sytenia.background.initServiceBridge
import com.sytenia.background.initServiceController
import com.sytenia.background.processFitnessSamples
import com.sytenia.background.recordEvent
import com.sytenia.background.Services
import com.sytenia.background.fitness.AndroidFitnessSample
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.bgcore.keys.KeySafe
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

private const val TAG = "SensorWorker"
private const val SENSOR_SERVICE = "SensorService"

/**
 * Each early exit still returns Result.success, so missing permissions, throttling and empty input
 * are not reported to WorkManager as failures or retries.
 */
class SensorWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters), CoroutineScope {
    val sensorPrefs by lazy { SensorPreferences(applicationContext) }
    private val defaults by lazy { Defaults(applicationContext) }

    override suspend fun doWork(): Result = coroutineScope {
        loadLibrary()
        initServiceBridge(applicationContext)

        Log.d(TAG, "Starting SensorWorker job.")
        // The counter goes up on every run, before any check, so it also counts runs that exit
        // early.
        ++sensorPrefs.wakeCount
        val permissionsManager = PermissionsManager(applicationContext)
        if (!permissionsManager.allPermissionsGrantedFor(Services.SENSOR)) {
            Log.i(TAG, "Ending SensorWorker job: Not all permissions granted.")
            recordEvent(SENSOR_SERVICE, "PermissionsMissing", Services.SENSOR)
            return@coroutineScope Result.success()
        }

        val startForegroundIntent = Intent(applicationContext, SensorListenerService::class.java)

        // On Android O+ with the foreground notification enabled, start the listener
        // as a foreground service; otherwise start it as a regular service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && defaults.enableForegroundNotification) {
            applicationContext.startForegroundService(startForegroundIntent)
        } else {
            // Only the plain startService call is wrapped, so a failure there is logged and the
            // job goes on to upload; the foreground start has no such guard.
            try {
                applicationContext.startService(startForegroundIntent)
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to start SensorListenerService. " + t.localizedMessage)
            }
        }

        val lastUploadTimeMs = sensorPrefs.lastUploadTimeMs
        val newUploadTime = Calendar.getInstance()
        newUploadTime.time = Date()
        val nowMs = newUploadTime.timeInMillis

        // If last upload is less than the minimum interval away, end the job.
        val minimumTimeIntervalMs = 60000 // 1 minute
        // Example: with lastUploadTimeMs 1,000,000 and nowMs 1,030,000, 1,030,000 < 1,060,000
        // holds, so the job ends without uploading.
        if (nowMs < lastUploadTimeMs + minimumTimeIntervalMs) {
            Log.i(
                TAG,
                "Ending SensorWorker job: Sensor Service started again within ${minimumTimeIntervalMs}ms of the last upload."
            )
            recordEvent(SENSOR_SERVICE, "TooSoonToRetry", Services.SENSOR)
            return@coroutineScope Result.success()
        }

        Log.d(TAG, "process samples: ${sensorPrefs.sensorSamples}")

        val serializedSamples = sensorPrefs.sensorSamples

        // A null or empty string is caught here, before JSON decoding runs on it.
        if (serializedSamples.isNullOrEmpty()) {
            Log.d(TAG, "no samples to process, skip")
            return@coroutineScope Result.success()
        }

        // The timestamp is stored before decoding and processing, so a run that gets past this
        // point throttles the next run, even if the samples it decoded turn out to be empty.
        sensorPrefs.lastUploadTimeMs = nowMs
        val samples: Array<AndroidFitnessSample> =
            Json.decodeFromString<Array<AndroidFitnessSample>>(sensorPrefs.sensorSamples)

        // A stored value such as an empty JSON array passes the string check but decodes to no
        // samples.
        if (samples.isEmpty()) {
            Log.d(TAG, "no samples to process, skip")
            return@coroutineScope Result.success()
        }

        // When extraction from the intent yields null, a raw step-count-delta data source is built
        // instead and used for every sample.
        val fitnessDataSource: DataSource = DataSource.extract(startForegroundIntent)
            ?: DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_RAW).build()

        // Each element is replaced in place by a copy with the same fields, except that both
        // stream fields are set to the chosen data source.
        samples.forEachIndexed { index, sample ->
            samples[index] = AndroidFitnessSample(
                sampleType = sample.sampleType,
                sampleStartTimeMs = sample.sampleStartTimeMs,
                sampleEndTimeMs = sample.sampleEndTimeMs,
                value = sample.value,
                dataSourceStreamIdentifier = fitnessDataSource,
                dataSourceStreamName = fitnessDataSource,
                sourceType = sample.sourceType,
            )
        }
        Log.i(
            TAG,
            """
      Sending ${samples.size} samples.
      Steps: ${getMetrics(samples, AndroidFitnessSample.FitnessSampleType.STEPS)}
    """.trimIndent()
        )


        // A failed initialization is only logged, along with the configuration and whether the
        // token is present; processing still goes ahead.
        if (!initServiceController(applicationContext)) {
            val defaults = com.sytenia.bgcore.Defaults(applicationContext)
            val backgroundToken = KeySafe(applicationContext).backgroundToken

            val tokenMsg =
                if (backgroundToken == null || backgroundToken.isEmpty()) "EMPTY TOKEN" else "VALID TOKEN"

            Log.i(
                TAG, """
        Failed to initialize serviceController.
        appVersion: ${defaults.appVersion}
        hostPort: ${defaults.hostPort}
        productName: ${defaults.productName}
        productVersion: ${defaults.productVersion}
      token empty: $tokenMsg
      """.trimIndent()
            )
        }

        val semaphore = Semaphore(0)
        // Released once the samples have been processed; the job waits for it before it ends.
        processFitnessSamples(samples) {
            Log.d(TAG, "Processed ${samples.size} samples.")
            semaphore.release()
        }
        // This blocks the worker's thread until the completion callback releases the permit, which
        // ties the job's end to the processing finishing.
        semaphore.acquire()

        Log.i(TAG, "Ending SensorWorker job: SUCCESS")
        return@coroutineScope Result.success()
    }
    /**
     * The plugin library is loaded only when playgroundBuild is false; the second library is
     * always loaded.
     */
    private fun loadLibrary() {
        if (!sensorPrefs.playgroundBuild) {
            System.loadLibrary("SyteNiaPlugin")
        }
        System.loadLibrary("adventuresync")
    }
    /**
     * The result sums the value of each sample whose sampleType equals type.value. Example: STEPS
     * samples of 120 and 80 plus one sample of another type give 200.0. If nothing matches, the
     * result is 0.0.
     */
    private fun getMetrics(
        samples: Array<AndroidFitnessSample>,
        type: AndroidFitnessSample.FitnessSampleType
    ): Double {
        val mappedSamples = mutableListOf<AndroidFitnessSample>()
        for (sample in samples) {
            if (sample.sampleType == type.value) {
                mappedSamples.add(sample)
            }
        }
        return mappedSamples.sumOf { it.value }
    }
}
