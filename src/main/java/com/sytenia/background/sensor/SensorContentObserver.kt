package com.sytenia.background.sensor

import android.database.ContentObserver
import android.os.Handler
import kotlinx.serialization.ExperimentalSerializationApi

/**
 * Observes the stored progress proto; each change refreshes the progress notification.
 */
class SensorContentObserver(handler: Handler?) : ContentObserver(handler) {
    @OptIn(ExperimentalSerializationApi::class)
    override fun onChange(selfChange: Boolean) {
        SensorListenerService.updateNotificationWithProgressResponse()
    }
}
