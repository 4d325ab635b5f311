/*
 * Exposes stored settings as read-only properties. Each property is backed by a delegate over a
 * preferences set reached through a content provider, and each delegate is given a default of the
 * matching type.
 */
package com.sytenia.bgcore

import android.content.Context

import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

class Defaults(context: Context) {

    /**
     * The set name is the app package name plus ".bgcore", so each app gets its own set.
     */
    private val prefs = ContentProviderPreferences(context, "${context.packageName}.bgcore")

    var hostPort: String by prefs.delegate("")
        private set
    var appVersion: Int    by prefs.delegate(0)
        private set
    var authStatus: Int    by prefs.delegate(0)
        private set

    var productName: String by prefs.delegate("")
        private set
    var productVersion: String by prefs.delegate("")
        private set
}
