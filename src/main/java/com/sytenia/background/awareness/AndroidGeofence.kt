package com.sytenia.background.awareness

/**
 * A geofence that LocationManager added successfully, kept as JSON in AwarenessPreferences.
 */
data class AndroidGeofence(
    val identifier: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Double
)
