/*
 * Stores typed key-value pairs in a named set by sending content URIs to a provider, with the
 * Kotlin type of the value choosing the URI path. getValue first pushes the default for the key,
 * then queries, and falls back to the default if no row comes back. putValue writes and then
 * notifies observers on the same URI. Because the type is part of the URI, reads, writes and
 * observers for one key must all use the same value type.
 */
package com.sytenia.bgcore.util

import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.net.Uri

/**
 * Offers access to preferences via a content provider.
 */
class ContentProviderPreferences constructor(
        private val context: Context,
        private val preferencesName: String) {

    private val uriBuilder = ContentProviderUriBuilder(context)

    /**
     * Only Boolean, Int, Long, Float and String are accepted. Anything else throws
     * IllegalArgumentException before any provider call is made.
     */
    private fun mapToContentType(value: Any): ContentType = when(value) {
        is Boolean -> ContentType.BOOLEAN
        is Int     -> ContentType.INT
        is Long    -> ContentType.LONG
        is Float   -> ContentType.FLOAT
        is String  -> ContentType.STRING
        else -> throw IllegalArgumentException()
    }

    fun <T : Any> getValue(key: String, defaultValue: T): T {
        val contentType = mapToContentType(defaultValue)
        val uri = uriBuilder.createQueryUri(preferencesName, key, contentType)
        // Runs before every query, so the default is sent to the provider on each read.
        setDefaultValueForKey(uri, key, defaultValue, contentType)

        val cursor = context.contentResolver.query(uri, null, null, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow("value")

            val value = when (contentType) {
                // Booleans come back as integers, so only 1 reads as true and any other number
                // reads as false.
                ContentType.BOOLEAN -> cursor.getInt(columnIndex) == 1
                ContentType.INT     -> cursor.getInt(columnIndex)
                ContentType.LONG    -> cursor.getLong(columnIndex)
                ContentType.FLOAT   -> cursor.getFloat(columnIndex)
                ContentType.STRING  -> cursor.getString(columnIndex)
                else -> throw IllegalArgumentException()
            }
            cursor.close()

            // The cast holds because the branch was chosen from the type of defaultValue; for
            // example, a String default is read with getString.
            @Suppress("UNCHECKED_CAST")
            return value as T
        } else {
            cursor?.close()
            // A null or empty cursor returns the caller's default.
            return defaultValue
        }
    }

    private fun <T : Any> setDefaultValueForKey(uri: Uri, key: String, defaultValue: T, contentType: ContentType) {
        val values = ContentValues()
        values.put("key", key)
        when (contentType) {
            ContentType.BOOLEAN -> values.put("value", defaultValue as Boolean)
            ContentType.INT     -> values.put("value", defaultValue as Int)
            ContentType.LONG    -> values.put("value", defaultValue as Long)
            ContentType.FLOAT   -> values.put("value", defaultValue as Float)
            ContentType.STRING  -> values.put("value", defaultValue as String)
            else -> throw IllegalArgumentException()
        }

        // The selection string "defaults" sets this update apart from putValue, which passes null.
        // No change notification is sent here.
        context.contentResolver.update(uri, values, "defaults", null)
    }

    fun <T : Any> putValue(key: String, value: T): ContentProviderPreferences {
        val contentType = mapToContentType(value)
        val uri = uriBuilder.createQueryUri(preferencesName, key, contentType)
        val values = ContentValues()

        values.put("key", key)
        when (contentType) {
            ContentType.BOOLEAN -> values.put("value", value as Boolean)
            ContentType.INT     -> values.put("value", value as Int)
            ContentType.LONG    -> values.put("value", value as Long)
            ContentType.FLOAT   -> values.put("value", value as Float)
            ContentType.STRING  -> values.put("value", value as String)
            else -> throw IllegalArgumentException()
        }

        context.contentResolver.update(uri, values, null, null)
        // Notifying after the update lets observers registered through registerContentObserver for
        // the same key and type react.
        context.contentResolver.notifyChange(uri, null)
        // Returned so that several puts can be chained.
        return this
    }

    fun <T : Any> registerContentObserver(key: String, defaultValue: T, contentObserver: ContentObserver) {
        val contentType = mapToContentType(defaultValue)
        val uri = uriBuilder.createQueryUri(preferencesName, key, contentType)
        // defaultValue only picks the type segment. Passing true also delivers changes to URIs
        // below this one.
        context.contentResolver.registerContentObserver(uri, true, contentObserver)
    }

    fun removePreference(key: String) {
        // The key's URI is built with the int type segment, whatever type the value was written
        // with.
        val uri = uriBuilder.createQueryUri(preferencesName, key, ContentType.INT)
        context.contentResolver.delete(uri, null, null)
    }

    fun clearPreferences() {
        // Uses the prefs segment with the literal key "prefs", aimed at the whole set rather than
        // one key.
        val uri = uriBuilder.createQueryUri(preferencesName, "prefs", ContentType.PREFS)
        context.contentResolver.delete(uri, null, null)
    }
}
