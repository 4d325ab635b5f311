package com.sytenia.background.awareness

import androidx.work.Data
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.sytenia.background.GeofenceEvent

/**
 * What an awareness job acts on: an action, and for a geofencing event the transition and the ids
 * of the fences that triggered it. Travels to AwarenessWorker as WorkManager input data.
 */
class AwarenessJobData private constructor(
    val awarenessAction: String,
    val geofenceEvent: GeofenceEvent,
    val geofenceIds: Array<String>
) {
    companion object {
        /** The awareness service was started. */
        const val START_ACTION = "AwarenessServiceStarted"
        /** The user dwelt long enough at one place for a visit. */
        const val VISIT_ACTION = "VisitStarted"
        /** A geofence reported a transition. */
        const val GEOFENCE_ACTION = "GeofenceTransition"

        private const val ACTION_KEY = "awarenessAction"
        private const val EVENT_KEY = "geofenceEvent"
        private const val IDS_KEY = "geofenceIds"

        private fun eventOf(event: GeofencingEvent?): GeofenceEvent {
            if (event == null || event.hasError()) {
                return GeofenceEvent.UNDEFINED
            }
            return when (event.geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> GeofenceEvent.ENTERED
                Geofence.GEOFENCE_TRANSITION_EXIT -> GeofenceEvent.EXITED
                Geofence.GEOFENCE_TRANSITION_DWELL -> GeofenceEvent.DWELL
                else -> GeofenceEvent.UNDEFINED
            }
        }
    }

    constructor(action: String) : this(action, GeofenceEvent.UNDEFINED, emptyArray())

    constructor(event: GeofencingEvent?) : this(
        GEOFENCE_ACTION,
        eventOf(event),
        event?.triggeringGeofences?.map { it.requestId }?.toTypedArray() ?: emptyArray()
    )

    /** Throws IllegalArgumentException when the data holds no action. */
    constructor(data: Data) : this(
        requireNotNull(data.getString(ACTION_KEY)) { "No awareness action in $data" },
        GeofenceEvent.from(data.getInt(EVENT_KEY, GeofenceEvent.UNDEFINED.value)),
        data.getStringArray(IDS_KEY) ?: emptyArray()
    )

    fun toData(): Data = Data.Builder()
        .putString(ACTION_KEY, awarenessAction)
        .putInt(EVENT_KEY, geofenceEvent.value)
        .putStringArray(IDS_KEY, geofenceIds)
        .build()
}
