package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log

/**
 * The visit dwell fence fired: a visit starts now. Launches the awareness job with the visit
 * action, then finishes the broadcast that VisitDwellFenceReceiver kept open.
 */
suspend fun visitDwellFenceOnReceive(context: Context, pendingResult: BroadcastReceiver.PendingResult) {
    Log.i("VisitDwellFence", "Visit started")
    AwarenessPreferences(context).lastVisitTimeMs = System.currentTimeMillis()
    AwarenessWorker.launchWork(context, AwarenessJobData.VISIT_ACTION)
    pendingResult.finish()
}
