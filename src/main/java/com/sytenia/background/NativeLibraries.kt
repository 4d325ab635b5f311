package com.sytenia.background

/**
 * Loads the game's native libraries for a background job: SyteNiaPlugin unless the job's own
 * preferences mark a playground build, then adventuresync.
 */
internal fun loadNativeLibraries(playgroundBuild: Boolean) {
    if (!playgroundBuild) {
        System.loadLibrary("SyteNiaPlugin")
    }
    System.loadLibrary("adventuresync")
}
