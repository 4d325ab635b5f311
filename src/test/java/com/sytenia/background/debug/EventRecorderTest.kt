/*
 * Checks EventRecorder end to end: Boolean listeners added and removed, native observer handles
 * registered, events recorded and read back as JSON, observers notified of store changes, then
 * clearing and close. Observer notices are seen only as log lines under the SyteNiaPlugin tag, so
 * the test polls the log. After close the recorder holds no handles.
 */
package com.sytenia.background.debug

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventRecorderTest {
  init {
    System.loadLibrary("SyteNiaPlugin")
  }

  // One test: the recorder is one per process, and close ends it.
  @Test
  fun recordsCountsNotifiesAndUpdatesNativeObservers() {
    val recorder = EventRecorder.getInstance(RuntimeEnvironment.getApplication())
    val told = mutableListOf<Boolean>()
    // This listener adds false for a true notice, so told stays all true only if removal works.
    val removed: (Boolean) -> Unit = { told += !it }
    recorder.addListener { told += it }
    recorder.addListener(removed)
    recorder.removeListener(removed)
    recorder.addObserver(41L)
    recorder.addObserver(42L)

    recorder.recordEvent("visit", "enter", 2000L, 1.5, 2.5, 2, "{\"n\":1}")
    recorder.recordEvent("visit", "exit", 1000L, 1.5, 2.5, 2, "{\"n\":2}")
    assertEquals(2, recorder.count())
    assertArrayEquals(arrayOf("{\"n\":1}", "{\"n\":2}"), recorder.getEventRecordsJson())
    assertEquals(2000L, recorder.getTimestamp())

    // Room reports the change on its own thread; the native stand-in logs each handle it gets.
    val deadline = System.currentTimeMillis() + 5000
    // Polls for up to five seconds in 20 ms steps until both handles appear in the log.
    fun updated() = ShadowLog.getLogsForTag("SyteNiaPlugin").map { it.msg }
    while (!updated().containsAll(listOf("storeUpdated 41", "storeUpdated 42")) &&
      System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue(updated().toString(), updated().containsAll(listOf("storeUpdated 41", "storeUpdated 42")))

    recorder.clearEventRecords()
    assertEquals(0, recorder.count())
    // Two notices in all across the two records and the clear, and none from the removed listener.
    assertEquals(listOf(true, true), told)
    recorder.close()
    assertTrue(recorder.handles.isEmpty())
  }
}
