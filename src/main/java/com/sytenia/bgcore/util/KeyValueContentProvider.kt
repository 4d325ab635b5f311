/*
 * Exposes SharedPreferences files through content URIs shaped as type/prefsName/key, so they can
 * be read and written through a ContentResolver. onCreate registers the URI patterns first. query,
 * update and delete then match the leading type segment, open the named prefs file through a
 * per-instance cache, and read, write or remove the key. Reads fall back to per-key defaults held
 * in a process-wide map, which update fills when its selection is "defaults". Query results come
 * back as a one-row cursor with a single value column.
 */
package com.sytenia.bgcore.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

class KeyValueContentProvider : ContentProvider() {
    /**
     * Maps each registered path pattern to a ContentType value; any URI that matches no pattern
     * yields NO_MATCH.
     */
    private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    /**
     * Cache of opened prefs files by name; it is only touched inside the synchronized getPrefs.
     */
    private val prefsMap: HashMap<String, SharedPreferences> = HashMap()

    override fun onCreate(): Boolean {
        addUriMatches()
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // Path segment 0 is the type, 1 is the prefs file name and 2 is the key; these are read
        // before matching, so the URI must have at least three segments.
        val prefName = uri.pathSegments[1]
        val prefs = getPrefs(prefName)
        val key = uri.pathSegments[2]
        // Default registered through setDefaultValue for this key, shared by every prefs file;
        // null if none was set.
        val defaultValue = defaultValues[key]
        return when (uriMatcher.match(uri)) {
            ContentType.BOOLEAN.value -> {
                // The safe cast skips a default of the wrong type and uses the fallback instead,
                // e.g. an Int default on a boolean URI reads as false.
                val defaultBooleanValue = (defaultValue as? Boolean) ?: false
                // Booleans are returned to the caller as 1 or 0
                val booleanValue = if (prefs.getBoolean(key, defaultBooleanValue)) 1 else 0
                preferenceToCursor(booleanValue)
            }
            ContentType.INT.value -> {
                // Without a usable default, a missing int key reads as -1.
                val defaultIntValue = (defaultValue as? Int) ?: -1
                preferenceToCursor(prefs.getInt(key, defaultIntValue))
            }
            ContentType.LONG.value -> {
                val defaultLongValue = (defaultValue as? Long) ?: -1L
                preferenceToCursor(prefs.getLong(key, defaultLongValue))
            }
            ContentType.FLOAT.value -> {
                val defaultFloatValue = (defaultValue as? Float) ?: -1f
                preferenceToCursor(prefs.getFloat(key, defaultFloatValue))
            }
            ContentType.STRING.value -> {
                val defaultStringValue = (defaultValue as? String) ?: ""
                preferenceToCursor(prefs.getString(key, defaultStringValue))
            }
            else -> null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        if (values == null) {
            return 0
        }
        val key = values.getAsString(KEY)
        // With selection "defaults", the value becomes this key's fallback for later queries; no
        // prefs file is opened and the name segment is not read.
        if (selection == "defaults") {
            when (uriMatcher.match(uri)) {
                ContentType.BOOLEAN.value -> setDefaultValue(key, values.getAsBoolean(VALUE))
                ContentType.INT.value -> setDefaultValue(key, values.getAsInteger(VALUE))
                ContentType.LONG.value -> setDefaultValue(key, values.getAsLong(VALUE))
                ContentType.FLOAT.value -> setDefaultValue(key, values.getAsFloat(VALUE))
                ContentType.STRING.value -> setDefaultValue(key, values.getAsString(VALUE))
            }
        } else {
            val name = uri.pathSegments[1]
            val editor = getPrefs(name).edit()
            when (uriMatcher.match(uri)) {
                ContentType.BOOLEAN.value -> editor.putBoolean(key, values.getAsBoolean(VALUE))
                ContentType.INT.value -> editor.putInt(key, values.getAsInteger(VALUE))
                ContentType.LONG.value -> editor.putLong(key, values.getAsLong(VALUE))
                ContentType.FLOAT.value -> editor.putFloat(key, values.getAsFloat(VALUE))
                ContentType.STRING.value -> editor.putString(key, values.getAsString(VALUE))
            }
            // apply writes asynchronously; it also runs when the type matched nothing, which
            // leaves the file unchanged.
            editor.apply()
        }

        // The returned count is 0 whether or not anything was written.
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val name = uri.pathSegments[1]
        val prefEditor = getPrefs(name).edit()
        // A prefs/name/x URI clears the whole file; any other URI, matched or not, removes only
        // the key in segment 2.
        if (uriMatcher.match(uri) == ContentType.PREFS.value) {
            prefEditor.clear().apply()
        } else {
            prefEditor.remove(uri.pathSegments[2]).apply()
        }
        return 0
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        TODO("unused")
    }

    override fun getType(uri: Uri): String? {
        TODO("unused")
    }

    /**
     * Each prefs file is opened once and then reused from prefsMap.
     */
    @Synchronized
    private fun getPrefs(name: String): SharedPreferences {
        val result = prefsMap[name]
        if (result != null) {
            return result
        }
        // MODE_PRIVATE keeps the file private to this app; the opened instance is cached so later
        // calls reuse it.
        val newPrefs = context!!.getSharedPreferences(name, Context.MODE_PRIVATE)
        prefsMap[name] = newPrefs
        return newPrefs
    }

    private fun addUriMatches() {
        // If context is null, no pattern is added, so every later match returns NO_MATCH.
        if (context != null) {
            val contentUriBuilder = ContentProviderUriBuilder(context!!)
            uriMatcher.addURI(contentUriBuilder.authority, "boolean/*/*", ContentType.BOOLEAN.value)
            uriMatcher.addURI(contentUriBuilder.authority, "int/*/*", ContentType.INT.value)
            uriMatcher.addURI(contentUriBuilder.authority, "long/*/*", ContentType.LONG.value)
            uriMatcher.addURI(contentUriBuilder.authority, "float/*/*", ContentType.FLOAT.value)
            uriMatcher.addURI(contentUriBuilder.authority, "string/*/*", ContentType.STRING.value)
            uriMatcher.addURI(contentUriBuilder.authority, "prefs/*/*", ContentType.PREFS.value)
        }
    }

    private fun <T> preferenceToCursor(value: T): MatrixCursor {
        // One column named VALUE, sized for a single row; callers read column 0 of that row.
        val cursor = MatrixCursor(arrayOf(VALUE), 1)
        cursor.newRow().add(value)
        return cursor
    }

    companion object {
        /**
         * Kept in the companion, so defaults outlive provider instances and are keyed by key
         * alone, not by prefs name; ConcurrentHashMap lets any thread set them.
         */
        private val defaultValues: MutableMap<String, Any> = ConcurrentHashMap()

        const val KEY = "key"
        const val VALUE = "value"

        /**
         * Can be called directly in-process; the value's runtime type must match the type later
         * queried, or query ignores it.
         */
        fun <T : Any> setDefaultValue(key: String, defaultValue: T) {
            defaultValues[key] = defaultValue
        }
    }
}
