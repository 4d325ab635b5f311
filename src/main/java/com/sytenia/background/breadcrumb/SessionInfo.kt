/*
 * Parameters for one session: context key, duration in seconds, update interval, notification
 * text.
 */
package com.sytenia.background.breadcrumb

data class SessionInfo(
    val context: String,
    val durationS: Long,
    val minUpdateInterval: Int,
    val notificationMessage: String
)
