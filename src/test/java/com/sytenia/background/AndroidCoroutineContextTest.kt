/*
 * Checks that AndroidCoroutineContext brings a coroutine back to its looper's thread after the
 * coroutine suspends and is resumed from another thread.
 */
package com.sytenia.background

import android.os.HandlerThread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@RunWith(RobolectricTestRunner::class)
class AndroidCoroutineContextTest {
    @Test
    fun resumesOnItsLooperAfterSuspending() {
        val looperThread = HandlerThread("looper").apply { start() }
        val resumedOn = runBlocking {
            withContext(AndroidCoroutineContext(looperThread.looper)) {
                // Resuming from a separate thread forces a real dispatch; the result "looper:7"
                // shows execution returned to the HandlerThread.
                val value = suspendCoroutine<Int> { c -> thread(name = "other") { c.resume(7) } }
                Thread.currentThread().name + ":" + value
            }
        }
        assertEquals("looper:7", resumedOn)
        looperThread.quitSafely()
    }
}
