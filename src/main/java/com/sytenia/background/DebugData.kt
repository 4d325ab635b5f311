package com.sytenia.background

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

// Keep Debug related data like notification state in one place.
class DebugData(private val context: Context) {
    private val TAG = "DebugData"
    /**
     * A separate store from Defaults, which uses the bare package name, so reset clears only debug
     * data.
     */
    private val prefs: ContentProviderPreferences = ContentProviderPreferences(context, context.packageName + ".debugData")

    var debugNotificationState by delegate(prefs, false)

    fun reset() {
        prefs.clearPreferences()
    }
}
