/*
 * Holds client configuration in a ContentProviderPreferences store named after the package. Each
 * property reads and writes through delegate with the default given beside it. Only the service
 * selection can be set from outside. The other values have private setters, and the download time
 * changes only through setDownloadTimeToCurrent.
 */
package com.sytenia.background

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.LongFlags
import com.sytenia.bgcore.util.delegate
import java.util.Date

class Defaults(context: Context) {

    private val prefs = ContentProviderPreferences(context, context.packageName)

    var configuredServices: Long by delegate(prefs, Services.UNSET.value)

    /**
     * The flags are rebuilt from the stored Long on every read, and a write stores the raw bits
     * back.
     */
    var configuredServiceFlags: LongFlags<Services>
        get() = LongFlags(this.configuredServices)
        set(value) {
            this.configuredServices = value.value
        }

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    var maximumSampleAgeMilliseconds: Int by delegate(prefs, 86400000) // 1 day
        private set

    var acceptManualFitnessSamples: Boolean by delegate(prefs, false)
        private set

    var minimumLocationAccuracyMeters: Float by delegate(prefs, 1000f)
        private set

    var backgroundWakeUpIntervalMinutes: Int by delegate(prefs, 60) // 1 hour
        private set

    var maximumUploadSizeInBytes: Long by delegate(prefs, 1_048_576L) // 1 MiB
        private set

    var maxSessionDurationMinutes: Int by delegate(prefs, 240) // 4 hour
        private set

    var minDistanceDeltaMeters: Int by delegate(prefs, 20) // 20 meters
        private set

    var minUpdateIntervalSeconds: Int by delegate(prefs, 10) // 10 seconds
        private set

    var minSessionReportingIntervalSeconds: Int by delegate(prefs, 60) // 1 minute
        private set

    var minPersistentReportingIntervalSeconds: Int by delegate(prefs, 5 * 60) // 5 minutes
        private set

    var enableProgressRequest: Boolean by delegate(prefs, false)
        private set

    var enableForegroundNotification: Boolean by delegate(prefs, false)
        private set

    /**
     * Stays 0 until setDownloadTimeToCurrent records the current epoch milliseconds.
     */
    var lastTimeSettingsDownload: Long by delegate(prefs, 0L)
        private set

    fun setDownloadTimeToCurrent() {
        this.lastTimeSettingsDownload = Date().time
    }

    /**
     * Clears the whole store, including the configured services.
     */
    fun reset() {
        prefs.clearPreferences()
    }

}
