/*
 * Connects Kotlin callers to native service code declared through external functions. Both init
 * calls post the native step to the main looper and suspend the caller until it has run. Fitness
 * results arrive asynchronously: processFitnessSamples queues a callback and hands over the
 * samples, and native code later calls fitnessUpdateCallback. That callback gives one status to
 * every queued callback and then empties the queue. periodicSettingsDownload re-runs controller
 * init in shutdown-after-download mode once a day has passed since the recorded download.
 */
package com.sytenia.background

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.sytenia.background.fitness.AndroidFitnessSample
import java.text.SimpleDateFormat
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

private const val TAG = "ServiceBridge"

/**
 * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an Int.
 */
private const val timeBetweenSettingsDownloadInMilliSeconds = 24 * 60 * 60 * 1000 // 24 hours
private const val milliSecondsInAMinute = 1000.0 * 60

private val main = Handler(Looper.getMainLooper())

/**
 * Iterates in insertion order, and adding the same lambda instance twice stores it once.
 */
private val callbacks: MutableSet<(FitnessUpdateErrorCode) -> Unit> = LinkedHashSet()

suspend fun initServiceBridge(context: Context) = suspendCoroutine<Unit> {
    Log.i(TAG, "initServiceBridge")
    main.post {
        BGInitServiceBridge(context)
        it.resume(Unit)
    }
}

suspend fun initServiceController(context: Context, shutdownAfterSettingsDownload: Boolean = false) =
    suspendCoroutine<Boolean> {
        Log.i(TAG, "initServiceController")
        main.post {
            it.resume(BGInitServiceController(context, shutdownAfterSettingsDownload))
        }
    }

@Suppress("unused") // called by native
private fun fitnessUpdateCallback(status: Int) {
    Log.i(TAG, "fitnessUpdateCallback status: $status")
    val code = FitnessUpdateErrorCode.from(status)
    // The lock guards against a concurrent add from processFitnessSamples, and clearing inside it
    // ensures each callback hears exactly one status.
    synchronized(callbacks) {
        for (callback in callbacks) {
            callback.invoke(code)
        }
        callbacks.clear()
    }
}

fun processFitnessSamples(samples: Array<AndroidFitnessSample>, callback: (FitnessUpdateErrorCode) -> Unit) {
    Log.i(TAG, "processFitnessSamples")
    synchronized(callbacks) {
        // Registered before the native call, so a result that arrives quickly still finds the
        // callback.
        callbacks.add(callback)
    }
    BGProcessFitnessSamples(samples)
}

fun stopServiceController() {
    Log.i(TAG, "stopServiceController")
    BGStopServiceController()
}

/**
 * Narrows service.value with toInt to match the native Int parameter.
 */
fun recordEvent(context: String, type: String, service: Services) =
    BGRecordEvent(context, type, service.value.toInt())

suspend fun periodicSettingsDownload(context: Context) {
    val defaults = Defaults(context)
    val lastTimeSettingsDownload = defaults.lastTimeSettingsDownload
    val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US)

    val currentTime = System.currentTimeMillis()
    Log.i(
        TAG,
        "Last settings download was on ${
            if (lastTimeSettingsDownload <= 0) "never" else formatter.format(
                lastTimeSettingsDownload
            )
        }"
    )
    // With abs, a stored time in the future also counts as elapsed, and a stored 0 gives the full
    // current time, which is far over a day.
    val timeSinceLastSettingsDownload = abs(lastTimeSettingsDownload - currentTime)
    Log.i(
        TAG,
        "It has been ${timeSinceLastSettingsDownload / milliSecondsInAMinute} minutes since the last settings download."
    )
    // Example: last download at 10:00 and now 09:00 the next day gives 82,800,000 ms, which is
    // below 86,400,000, so nothing is triggered.
    if (timeSinceLastSettingsDownload >= timeBetweenSettingsDownloadInMilliSeconds) {
        Log.i(TAG, "Reporting to service controller for periodic settings download.")
        // The Boolean returned by the controller init is discarded here.
        initServiceController(context, true)
    }
}

private external fun BGInitServiceBridge(context: Context)
private external fun BGInitServiceController(context: Context, shutdownAfterSettingsDownload: Boolean): Boolean
private external fun BGProcessFitnessSamples(samples: Array<AndroidFitnessSample>)
private external fun BGStopServiceController()
private external fun BGRecordEvent(context: String, type: String, service: Int)
