/*
 * Exercises SessionManagerService bound under Robolectric, reading its last foreground
 * notification while sessions are started, queried and stopped. Results arrive through callbacks
 * that have already run by the time each start or stop call returns. The second test relies on the
 * service staying in the foreground until every started session has stopped.
 */
package com.sytenia.background.breadcrumb

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionManagerServiceTest {
  /**
   * Loads the native library in the constructor, so each test instance has it before any service
   * is built.
   */
  init {
    System.loadLibrary("SyteNiaPlugin")
  }

  private fun bind(intent: Intent) =
    Robolectric.buildService(SessionManagerService::class.java, intent).create().bind().get()

  /**
   * Reads the text of the last foreground notification; an empty Intent gives the default text,
   * while the NotificationMessage extra replaces it.
   */
  private fun SessionManagerService.text() =
    shadowOf(this).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  @Test
  fun refusedSessionReportsFalseAtOnceUnderDefaultText() {
    val service = bind(Intent())
    val results = mutableListOf<Boolean>()
    // The second SessionInfo argument is the duration; zero is refused, and false is reported
    // before startSession returns.
    service.startSession(SessionInfo("walk", 0, 10, "")) { results += it }
    assertEquals(listOf(false), results)
    assertEquals("Session in progress", service.text())
  }

  @Test
  fun sessionsStartQueryStopAndEndForeground() {
    val service = bind(Intent().putExtra("NotificationMessage", "Walking"))
    val calls = mutableListOf<String>()
    service.startSession(SessionInfo("a", 600, 10, "")) { calls += "start a $it" }
    service.startSession(SessionInfo("b", 60, 10, "")) { calls += "start b $it" }
    assertEquals("Walking", service.text())
    val state = service.querySession("a")
    assertTrue(state.sessionActive)
    // Remaining time counts down from the 600 s given at start, so a one-second range covers the
    // time passed between the calls.
    assertTrue(state.remainingDurationS in 599..600)

    service.stopSession("a") { calls += "stop a $it" }
    assertFalse(service.querySession("a").sessionActive)
    // Session b is still active, so the service stays in the foreground.
    assertFalse(shadowOf(service).isForegroundStopped)
    service.stopSession("b") { calls += "stop b $it" }
    assertTrue(shadowOf(service).isForegroundStopped)
    assertEquals(listOf("start a true", "start b true", "stop a true", "stop b true"), calls)
  }
}
