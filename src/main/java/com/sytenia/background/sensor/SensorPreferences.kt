/*
 * Exposes the sensor feature's persisted state as typed properties backed by
 * ContentProviderPreferences in a store named after the package plus ".sensor"; each property's
 * type follows its default (Long, Int, Boolean or String).
 */
package com.sytenia.background.sensor

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

class SensorPreferences(context: Context) {
    private val prefs = ContentProviderPreferences(context, "${context.packageName}.sensor")
    var lastSampleTimeMs by prefs.delegate(default = 0L)
    var lastUploadTimeMs by prefs.delegate(default = 0L)
    var wakeCount by prefs.delegate(default = 0)
    var totalSteps by prefs.delegate(default = 0)
    var playgroundBuild by prefs.delegate(default = false)
    var isScheduled by prefs.delegate(default = false)
    var sensorSamples by prefs.delegate(default = "")
    var progressNotificationMessageJson by prefs.delegate(default = "")

    /**
     * Calls clearPreferences on the same store that backs every property above.
     */
    fun reset() {
        prefs.clearPreferences()
    }
}
