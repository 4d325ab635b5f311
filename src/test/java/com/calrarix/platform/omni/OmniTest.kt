/*
 * Robolectric tests for push telemetry and for forwarding deep links to Unity. The first checks
 * that only a marketing push intent is written, as one delimited record, to the telemetry file
 * under the activity's files dir. The second checks that the deep-link cache and the listener are
 * shared across service instances, resent on configure, cleared by deepLinkInvoked and refilled by
 * a later intent.
 */
package com.calrarix.platform.omni

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.calrarix.platform.analytics.telemetry.CommonTelemetry.ApprovedCommonTelemetryProto
import com.unity3d.player.UnityPlayer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmniTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).get()

  @Test
  fun marketingPushOpenedIsWrittenAsTelemetry() {
    val push = Intent().putExtra("google.message_id", "m7").putExtra("type", "marketing")
    OmniActivityWrapper().onNewIntent(push, activity)
    // A news push and an empty intent both return false, so the file should hold only the record
    // from onNewIntent.
    assertFalse(OmniActivityWrapper.writeOmniPushTelemetry(push.putExtra("type", "news"), activity))
    assertFalse(OmniActivityWrapper.writeOmniPushTelemetry(Intent(), activity))

    File(activity.filesDir, "telemetry/common_telemetry.pb").inputStream().use {
      val opened = ApprovedCommonTelemetryProto.parseDelimitedFrom(it).omniPushOpened
      assertEquals("m7", opened.pushId)
      assertTrue(opened.openedTimestampMs > 0)
      // A second parse returns null at end of stream, which proves no further record was appended.
      assertNull(ApprovedCommonTelemetryProto.parseDelimitedFrom(it))
    }
  }

  @Test
  fun deepLinksAreCachedResentClearedAndRestored() {
    UnityPlayer.currentActivity = activity
    UnityPlayer.sentMessages.clear()
    val service = OmniDeepLinkListenerService()
    service.configureDeepLinkingListener("Links", "OnLink", activity)
    service.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://quest/1")))
    // A fresh instance still resends the cached link to its own listener, so the cache outlives
    // the instance that filled it.
    OmniDeepLinkListenerService().configureDeepLinkingListener("Links2", "OnLink2", activity)
    service.deepLinkInvoked(activity)
    // After deepLinkInvoked, configuring a third listener sends nothing, because the cache has
    // been cleared.
    service.configureDeepLinkingListener("Links3", "OnLink3", activity)
    // Another new instance reads the link from the dl extra of a plain intent and delivers it to
    // the last configured listener.
    OmniDeepLinkListenerService().onNewIntent(Intent().putExtra("dl", "app://quest/2"))
    assertEquals(
      listOf("Links.OnLink(app://quest/1)", "Links2.OnLink2(app://quest/1)", "Links3.OnLink3(app://quest/2)"),
      UnityPlayer.sentMessages.map { it.toString() }
    )
  }
}
