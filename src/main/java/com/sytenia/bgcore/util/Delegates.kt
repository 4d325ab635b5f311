/*
 * Adapts Kotlin property delegation to two stores: ContentProviderPreferences through its getValue
 * and putValue, and SharedPreferences through typed getters and an editor. In both, the key is the
 * property's name and the default's runtime type picks the accessor, so renaming a property moves
 * its value to a new key.
 */
package com.sytenia.bgcore.util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property stored in [prefs] under the property's own name, with the default's type.
 */
fun <T : Any> delegate(prefs: ContentProviderPreferences, default: T): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.getValue(property.name, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            prefs.putValue(property.name, value)
        }
    }

/**
 * The extension would otherwise compile to the same JVM signature as the top-level delegate(prefs,
 * default) it forwards to, so it gets a distinct JVM name.
 */
@JvmName("contentProviderDelegate")
fun <T : Any> ContentProviderPreferences.delegate(default: T): ReadWriteProperty<Any?, T> = delegate(this, default)

/**
 * A property stored in plain SharedPreferences under the property's own name, with the default's type.
 */
fun <T : Any> SharedPreferences.delegate(default: T): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Only Boolean, Int, Long, Float and String defaults work. Any other type throws
        // IllegalArgumentException on the first read, not when the delegate is created.
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
            is Boolean -> getBoolean(property.name, default)
            is Int -> getInt(property.name, default)
            is Long -> getLong(property.name, default)
            is Float -> getFloat(property.name, default)
            is String -> getString(property.name, default)
            else -> throw IllegalArgumentException()
        } as T

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            val editor = edit()
            when (value) {
                is Boolean -> editor.putBoolean(property.name, value)
                is Int -> editor.putInt(property.name, value)
                is Long -> editor.putLong(property.name, value)
                is Float -> editor.putFloat(property.name, value)
                is String -> editor.putString(property.name, value)
                else -> throw IllegalArgumentException()
            }
            // apply writes to disk asynchronously, but the next read through these preferences
            // already sees the new value.
            editor.apply()
        }
    }
