/*
 * Keeps background-service state in a content-provider-backed preferences store named after the
 * package plus ".gameData", and exposes each entry as a delegated property with a default.
 * registerContentObserver watches an entry under the Kotlin property's name, and reset calls
 * clearPreferences on the same store. databasePath separately builds a file path inside the app's
 * private database directory.
 */
package com.sytenia.background

import android.content.Context
import android.database.ContentObserver
import android.util.Log
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate
import java.io.File
import kotlin.reflect.KProperty

class GameData(private val context: Context) {
    private val TAG = "GameData"
    private val prefs = ContentProviderPreferences(context, context.packageName + ".gameData")
    /**
     * Fixed file name appended to the database directory, so changing it points every caller at a
     * different file.
     */
    private val DATABASE_FILE = "792FB30D-3C11-4B1B-81F9-9402DDA5FAF7"


    fun reset() {
        this.prefs.clearPreferences()
    }

    // Absolute path of the database file inside the app's private "database" directory.
    val databasePath: String
        get() {
            // Context.getDir creates the directory if it is missing and prefixes its name with
            // "app_".
            val dir: String = context.getDir(
                "database", Context.MODE_PRIVATE
            ).absolutePath
            val path: String = dir + File.separatorChar + DATABASE_FILE
            Log.d(TAG, "Database path:$path")
            return path
        }

    /**
     * Pass a property reference such as this::sendingFitnessUpdate so the watched key is that
     * property's name.
     */
    fun <T : Any> registerContentObserver(property: KProperty<T>, defaultValue: T, contentObserver: ContentObserver) {
        this.prefs.registerContentObserver(property.name, defaultValue, contentObserver)
    }

    var sendingFitnessUpdate: String by this.prefs.delegate("")

    var receivedFitnessUpdate: String by this.prefs.delegate("")

    var persistentLocationServiceInitialized: Boolean by this.prefs.delegate(false)

    var awarenessServiceInitialized: Boolean by this.prefs.delegate(false)

    var lastClusterRefreshDateMs: Long by this.prefs.delegate(0L)
    var geofenceUpdateTimestampMs: Long by this.prefs.delegate(0L)

    var progressProto: String by this.prefs.delegate("")
    var progressUpdateRequest: String by this.prefs.delegate("")
    var progressUpdateResponse: String by this.prefs.delegate("")
}
