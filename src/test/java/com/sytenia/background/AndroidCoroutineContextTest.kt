package com.sytenia.background

import android.os.HandlerThread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation

@RunWith(RobolectricTestRunner::class)
class AndroidCoroutineContextTest {
    @Test
    fun runsCoroutinesAndResumesOnItsLooper() {
        assertEquals(42, runBlocking { withContext(AndroidCoroutineContext()) { 40 + 2 } })

        val thread = HandlerThread("looper").apply { start() }
        val resumedOn = CompletableFuture<String>()
        val context = AndroidCoroutineContext(thread.looper)
        val intercepted = context.interceptContinuation(Continuation<Int>(context) {
            resumedOn.complete(Thread.currentThread().name + ":" + it.getOrThrow())
        }) as AndroidContinuation<Int>
        intercepted.resume(7)
        shadowOf(thread.looper).idle()
        assertEquals("looper:7", resumedOn.get(5, TimeUnit.SECONDS))
        thread.quitSafely()
    }
}
