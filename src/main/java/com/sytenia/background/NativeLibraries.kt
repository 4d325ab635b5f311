package com.sytenia.background

import android.content.Context
import com.sytenia.background.sensor.SensorPreferences

/**
 * Loads the game's native libraries for a background job: SyteNiaPlugin unless this is a playground
 * build, then adventuresync.
 */
internal fun loadNativeLibraries(context: Context) {
    if (!SensorPreferences(context).playgroundBuild) {
        System.loadLibrary("SyteNiaPlugin")
    }
    System.loadLibrary("adventuresync")
}
