/*
 * Android service that listens to the step-counter sensor, turns its running total into step
 * deltas and queues them as JSON-encoded samples in SensorPreferences, taking at most one sample
 * per minute. It also keeps a foreground notification current: message templates saved by
 * setProgressNotificationMessages are filled from a base64 progress proto read from GameData. The
 * companion's static instance is set in onCreate and cleared in onDestroy, so the companion's
 * notification update does nothing unless the service is alive. Each stored sample triggers a
 * notification refresh, and an observer on the progress proto is registered while the service
 * runs.
 */
package com.sytenia.background.sensor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.sytenia.background.Defaults
import com.sytenia.background.GameData
import com.sytenia.background.R
import com.sytenia.background.fitness.AndroidFitnessSample
import com.calrarix.platform.bgmode.BgmodeProgress
import java.sql.Timestamp
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@ExperimentalSerializationApi
class SensorListenerService : Service(), SensorEventListener {

    /** Main entry point of sensor samples.
     *
     * Sensors update their values as soon as they are available - which can be multiple times a
     * minute.
     *
     * We store at most one sample per minute.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        // Only step-counter events are handled, and values[0] is the counter's running total,
        // truncated from float to Int.
        if (event != null && event.sensor.type == Sensor.TYPE_STEP_COUNTER) {
            val totalSteps = event.values[0].toInt()
            saveSensorSample(totalSteps)
        }
    }

    /** Cache the step delta since the last sample in the sensor preferences. */
    @ExperimentalSerializationApi
    private fun saveSensorSample(totalSteps: Int) {
        // TYPE_STEP_COUNTER reports a running total, so the delta is taken against the last cached
        // total. A total below the cache means the counter restarted from zero at a reboot, so the
        // whole total is new. Readings that did not change are ignored and leave the cache untouched.
        val stepDelta = if (totalSteps < sensorPrefs.totalSteps) totalSteps else totalSteps - sensorPrefs.totalSteps
        if (stepDelta <= 0) {
            return
        }

        // Zero here means no sample has been stored yet; the first-sample check below relies on
        // this.
        val timeInMs = sensorPrefs.lastSampleTimeMs

        val calendar = Calendar.getInstance()
        calendar.time = Date()
        val now = calendar.timeInMillis
        // A sample never starts more than one day back.
        val startTime = Math.max(timeInMs, now - 86400000)
        // Returning before the cache is written keeps the old total, so steps keep adding up into
        // the next accepted delta. Example: last sample at 10:00:30 and an event at 10:01:10 is
        // 40000 ms apart, so it is dropped; an event at 10:01:31 then takes every step since
        // 10:00:30.
        if (now - timeInMs < 60000) {
            return
        }

        // The cache is written before the first-sample check, so the very first reading only sets
        // the baseline time and total, and its delta is discarded.
        sensorPrefs.lastSampleTimeMs = now
        sensorPrefs.totalSteps = totalSteps

        updateNotificationWithProgressResponse()
        if (timeInMs == 0L) {
            Log.i(TAG, "First sample, returning.")
            return
        }

        // If the cached queue fails to parse, it is logged and treated as empty, so the write
        // below replaces it with a list holding only the new sample.
        val sensorSamples: MutableList<AndroidFitnessSample> = mutableListOf()
        if (sensorPrefs.sensorSamples.isNotEmpty()) {
            try {
                val arr =
                        Json.decodeFromString<Array<AndroidFitnessSample>>(
                                sensorPrefs.sensorSamples
                        )
                if (arr.isNotEmpty()) {
                    sensorSamples.addAll(arr)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Parse saved samples error: $e")
            }
        }

        // A raw data source for step-count deltas, passed as both data-source arguments of the
        // sample.
        val dataSource =
                DataSource.Builder()
                        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                        .setType(DataSource.TYPE_RAW)
                        .build()

        sensorSamples.add(
                AndroidFitnessSample(
                        AndroidFitnessSample.FitnessSampleType.STEPS.value,
                        startTime,
                        now,
                        stepDelta,
                        dataSource,
                        dataSource,
                        AndroidFitnessSample.FitnessSourceType.ANDROID_SENSOR_HUB.value,
                )
        )
        Log.d(
                TAG,
                "Sample: ${stepDelta} stepDelta, ${totalSteps} totalSteps, start ${toLocalTime(timeInMs)}, end ${toLocalTime(now)}, ${sensorSamples.size} samples in queue"
        )
        // The whole queue is re-encoded on each sample; this method only appends and never trims
        // it.
        sensorPrefs.sensorSamples = Json.encodeToString(sensorSamples.toTypedArray())
        Log.d(TAG, "cached samples: ${sensorPrefs.sensorSamples}")

        // In playground builds the running total overwrites whatever progress message the update
        // above just showed.
        if (sensorPrefs.playgroundBuild) {
            displayTotalSteps()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.i(TAG, "onAccuracyChanged: Sensor: $sensor; accuracy: $accuracy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so the companion functions, including the title lookup used below, can reach
        // this service.
        instance = this

        Log.d(
                TAG,
                "Init and register sensor listener, start listening to sensor events"
        )
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

        sensorManager.registerListener(
                this,
                stepSensor,
                SensorManager.SENSOR_DELAY_NORMAL
        )
        // On Android O and later the channel must exist before the foreground notification that
        // uses it is posted.
        val enableForegroundNotification = defaults.enableForegroundNotification
        if (enableForegroundNotification) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            }
            val defaultTitle = getDefaultTitle()
            startForeground(notificationId, getForegroundNotification(defaultTitle, defaultMessage))
        }

        // Registers contentObserver for gameData's progressProto with an empty string as the third
        // argument; onDestroy unregisters the same observer object through contentResolver.
        gameData.registerContentObserver(
                gameData::progressProto,
                "",
                contentObserver
        )
    }

    override fun onDestroy() {
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        contentResolver.unregisterContentObserver(contentObserver)
        // After this, companion calls such as updateNotificationWithProgressResponse log an error
        // and return.
        instance = null
        super.onDestroy()
    }

    companion object {
        /**
         * Valid only between onCreate and onDestroy of the running service.
         */
        private var instance: SensorListenerService? = null

        private fun getDefaultTitle(): String {
            // Falls back to an empty title when no service instance exists.
            return instance?.getString(R.string.adventure_sync_enabled) ?: ""
        }

        /** Dynamically update foreground service notification based on server response. */
        fun updateNotificationWithProgressResponse() {
            // Each precondition below ends the update early and leaves the current notification as
            // it is.
            val svc = instance
            if (svc == null) {
                Log.e(TAG, "Trying to update notification while sensor service not set")
                return
            }

            val foregroundNotificationEnabled = svc.defaults.enableForegroundNotification
            if (!foregroundNotificationEnabled) {
                Log.d(TAG, "Foreground notificaiton is disabled")
                return
            }

            val progressRequestEnabled = svc.defaults.enableProgressRequest
            if (!progressRequestEnabled) {
                Log.e(TAG, "Progress rpc is disabled, we are not supposed to get any progress updates")
                return
            }
            val gameData = svc.gameData
            val sensorPrefs = svc.sensorPrefs
            val messagesJson = sensorPrefs.progressNotificationMessageJson
            Log.d(TAG, "Foreground notification messages: $messagesJson")
            // A blank or unparsable template list becomes an empty array and is handled by the
            // empty check below.
            val foregroundMessages =
                    if (messagesJson.isBlank()) {
                        arrayOf<String>()
                    } else {
                        try {
                            Json.decodeFromString<Array<String>>(messagesJson)
                        } catch (e: Exception) {
                            Log.e(TAG, "Parse notification json $messagesJson error:$e")
                            arrayOf<String>()
                        }
                    }
            if (foregroundMessages.isEmpty()) {
                Log.d(TAG, "Foreground notification messages not set")
                return
            }
            // The progress proto is stored base64-encoded.
            val bytes = Base64.decode(gameData.progressProto, Base64.DEFAULT)
            // The decoded bytes are read as text only to detect an empty proto; parsing uses the
            // raw bytes.
            val protoByteString = bytes.toString(Charsets.UTF_8)
            if (protoByteString.isBlank()) {
                Log.d(TAG, "Progress response proto not set, keep default notification message")
                return
            }
            try {
                Log.d(TAG, "Progress byte string: $protoByteString")
                val progressResponse =
                        BgmodeProgress.AdventureSyncProgress.parseFrom(bytes)
                val notificationSelector = progressResponse.notificationSelector
                // Only the upper bound is checked. Example: selector 2 with two templates stored
                // is logged and ignored.
                if (notificationSelector >= foregroundMessages.size) {
                    Log.e(
                            TAG,
                            "Index ${notificationSelector} out of range for message array of size ${foregroundMessages.size}"
                    )
                    return
                }
                // Fill the selected message template with the progress parameters.
                val params = progressResponse.parametersList.toTypedArray()
                val title = getDefaultTitle()
                // Each parameter fills the next format specifier in order; with a template "%s of
                // %s" and parameters "3" and "5" the message is "3 of 5".
                val message = String.format(foregroundMessages[notificationSelector], *params)
                svc.updateForegroundNotification(title, message)
            } catch (e: Exception) {
                Log.e(TAG, "Parse progress response error: $e")
                // Clearing the stored proto makes later calls stop at the blank-proto check
                // instead of failing again. Formatting errors from String.format are also caught
                // here and clear it too.
                gameData.progressProto = ""
                return
            }
        }

        @JvmStatic
        fun setProgressNotificationMessages(messages: Array<String>, context: Context) {
            Log.d(TAG, "Set notification messages, size=${messages.size}")
            // An empty array leaves previously stored templates in place.
            if (messages.isEmpty()) {
                return
            }
            // Uses a fresh SensorPreferences from the given context, so templates can be stored
            // while the service is not running.
            val sensorPrefs = SensorPreferences(context)
            sensorPrefs.progressNotificationMessageJson = Json.encodeToString(messages)
        }

        private const val TAG = "SensorListenerService"
    }

    /**
     * The channel has no vibration and no sound, so frequent notification updates stay silent.
     */
    private fun createNotificationChannel() {
        val notificationChannel =
                NotificationChannel(
                        channelId,
                        "AdventureSync",
                        NotificationManager.IMPORTANCE_DEFAULT
                )
        notificationChannel.enableVibration(false)
        notificationChannel.setSound(null, null)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(notificationChannel)
    }

    /**
     * Before Android O the builder has no channel, so sound and vibration are turned off on the
     * builder itself.
     */
    private fun getForegroundNotification(title: String, text:String): Notification {
        val builder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationCompat.Builder(baseContext, channelId)
                } else {
                    NotificationCompat.Builder(baseContext).setVibrate(null).setSound(null)
                }
        // The pending-intent flag depends on the platform level: FLAG_MUTABLE above Android Q,
        // FLAG_UPDATE_CURRENT otherwise.
        val extraFlags =
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }

        // Tapping the notification opens this app's launcher activity.
        val intent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        val pendingIntent =
                PendingIntent.getActivity(
                        this,
                        notificationActivityRequestCode,
                        intent,
                        extraFlags
                )

        return builder
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(applicationContext.applicationInfo.icon)
                .setContentIntent(pendingIntent)
                .build()
    }

    /**
     * Posting with the same id as startForeground replaces the foreground notification in place
     * rather than adding a second one.
     */
    private fun updateForegroundNotification(title: String, text: String) {
        if (!defaults.enableForegroundNotification) {
            Log.d(TAG, "Foreground notificaiton is disabled, nothing to update")
            return
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = getForegroundNotification(title, text)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Used only for logging: on Android O and later it prints an ISO-8601 UTC instant, and
     * otherwise it prints java.sql.Timestamp text in the default time zone.
     */
    private fun toLocalTime(timestampMs: Long): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val instant = Instant.ofEpochMilli(timestampMs)
            val formatter = DateTimeFormatter.ISO_INSTANT
            return formatter.format(instant)
        } else {
            return Timestamp(timestampMs).toString()
        }
    }

    private fun displayTotalSteps() {
        val title = getDefaultTitle()
        updateForegroundNotification(title, "Total steps: ${sensorPrefs.totalSteps}")
    }

    /**
     * Derived from the package name so both the channel creation and the notification builder use
     * the same id.
     */
    private val channelId: String
        get() = application.packageName + "Sensor"
    private val defaultMessage: String
        get() = getString(R.string.default_notification_message)
    /**
     * Shared by startForeground and notify so that every update targets the same notification.
     */
    private val notificationId = 1078093512
    private val notificationActivityRequestCode = 2119984458
    /**
     * Created once per service object so the observer registered in onCreate is the same one
     * removed in onDestroy.
     */
    private val contentObserver = SensorContentObserver(null)

    /**
     * Lazy because applicationContext is not available while the service's fields are first
     * initialized; the first use happens in onCreate or later.
     */
    private val sensorPrefs by lazy {
        SensorPreferences(applicationContext)
    }
    private val gameData by lazy {
        GameData(applicationContext)
    }
    private val defaults by lazy {
        Defaults(applicationContext)
    }
}
