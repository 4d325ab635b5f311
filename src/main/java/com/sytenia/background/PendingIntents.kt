package com.sytenia.background

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * A broadcast PendingIntent for the given intent. From S on it must say whether it is mutable: it is
 * made mutable, so Play services can add the geofencing or activity transition event to it.
 */
fun GetPendingIntentBroadcastWithFlag(context: Context, intent: Intent): PendingIntent {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }
    return PendingIntent.getBroadcast(context, 0, intent, flags)
}
