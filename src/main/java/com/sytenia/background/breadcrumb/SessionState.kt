/*
 * Snapshot of a session: seconds remaining and whether it is active.
 */
package com.sytenia.background.breadcrumb

data class SessionState(
    val remainingDurationS: Long,
    val sessionActive: Boolean)
