/*
 * Tests SensorListenerService: step counter readings turned into step samples queued in
 * SensorPreferences, the optional foreground notification, and notification text built from a
 * stored progress message. Readings are fed straight to onSensorChanged, so the tests control the
 * counter total and move the service's clock back by editing lastSampleTimeMs. The progress test
 * depends on the service observing GameData, so each write to progressProto is followed at once by
 * a notification check.
 */
package com.sytenia.background.sensor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Base64
import com.calrarix.platform.bgmode.BgmodeProgress.AdventureSyncProgress
import com.sytenia.background.GameData
import com.sytenia.background.R
import com.sytenia.background.fitness.AndroidFitnessSample
import com.sytenia.bgcore.util.ContentProviderPreferences
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@OptIn(ExperimentalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class SensorListenerServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = SensorPreferences(context)
    /**
     * Preferences under the package's own authority, where the service reads its notification
     * switches.
     */
    private val defaults = ContentProviderPreferences(context, context.packageName)

    private fun startService() = Robolectric.setupService(SensorListenerService::class.java)

    private fun SensorListenerService.steps(total: Int) = onSensorChanged(
        SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER), floatArrayOf(total.toFloat())).build()
    )

    private fun queue() = Json.decodeFromString<Array<AndroidFitnessSample>>(prefs.sensorSamples)

    /**
     * Reads the notification posted under the service's fixed id; null when none was posted.
     */
    private fun notificationText(): String? = shadowOf(context.getSystemService(NotificationManager::class.java))
        .getNotification(1078093512)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun stepReadingsQueuedAtMostOncePerMinute() {
        val service = startService()
        service.steps(100)
        // The first reading only records the time and total; nothing is queued.
        val baseline = prefs.lastSampleTimeMs
        assertTrue(baseline > 0)
        assertEquals("", prefs.sensorSamples)
        service.steps(150) // within the minute
        // A second reading within a minute is dropped entirely, so the stored total stays at the
        // first reading.
        assertEquals(100, prefs.totalSteps)

        prefs.lastSampleTimeMs = baseline - 120_000
        service.steps(100) // did not change
        // An unchanged total does not move lastSampleTimeMs, so the next delta still starts from
        // the old time.
        assertEquals(baseline - 120_000, prefs.lastSampleTimeMs)
        // Unparsable queue content is discarded and the queue restarts with the new sample.
        prefs.sensorSamples = "not json"
        service.steps(150)
        val first = queue().single()
        // 150 - 100 gives 50, spanning from the old sample time to the newly stored one.
        assertEquals(50.0, first.value, 0.0)
        assertEquals(baseline - 120_000, first.sampleStartTimeMs)
        assertEquals(prefs.lastSampleTimeMs, first.sampleEndTimeMs)
        assertEquals(AndroidFitnessSample.FitnessSampleType.STEPS.value, first.sampleType)
        // The data source is stored by its stream identifier.
        assertEquals("raw:com.google.step_count.delta", first.dataSourceStreamIdentifier)

        prefs.lastSampleTimeMs -= 2 * 86_400_000L // start clamped to one day back
        service.steps(175)
        val samples = queue()
        // New samples are appended after the existing ones.
        assertEquals(listOf(first), samples.take(1))
        assertEquals(25.0, samples[1].value, 0.0)
        // With the last sample two days back the span is clamped to 86,400,000 ms, and the delta
        // is 175 - 150 = 25.
        assertEquals(86_400_000L, samples[1].sampleEndTimeMs - samples[1].sampleStartTimeMs)

        prefs.lastSampleTimeMs -= 120_000
        service.steps(30) // the counter restarted at a reboot
        // A total below the stored one counts whole: the delta is 30, not 30 - 175.
        assertEquals(30.0, queue()[2].value, 0.0)
        assertEquals(30, prefs.totalSteps)
    }

    @Test
    fun foregroundNotificationOnlyWhenEnabled() {
        // The foreground notification is off by default.
        assertNull(shadowOf(startService()).lastForegroundNotification)
        defaults.putValue("enableForegroundNotification", true)
        val extras = shadowOf(startService()).lastForegroundNotification.extras
        assertEquals(context.getString(R.string.adventure_sync_enabled), extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(context.getString(R.string.default_notification_message), extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun storedProgressFillsTheNotification() {
        defaults.putValue("enableForegroundNotification", true)
        defaults.putValue("enableProgressRequest", true)
        val service = startService()
        // Format strings indexed by the progress selector; each %s takes the next parameter.
        SensorListenerService.setProgressNotificationMessages(arrayOf("%s steps", "%s of %s km"), context)
        val gameData = GameData(context)
        // Builds a Base64 AdventureSyncProgress message from a selector and its parameters.
        fun progress(selector: Int, vararg parameters: String) = Base64.encodeToString(
            AdventureSyncProgress.newBuilder().setNotificationSelector(selector)
                .addAllParameters(parameters.asList()).build().toByteArray(), Base64.DEFAULT
        )
        // The service's content observer refreshes the notification on each change.
        // A parameter of 130 characters has a length prefix that is not valid UTF-8.
        gameData.progressProto = progress(0, "9".repeat(130))
        assertEquals("9".repeat(130) + " steps", notificationText())
        gameData.progressProto = progress(1, "2", "5")
        assertEquals("2 of 5 km", notificationText())
        gameData.progressProto = progress(2, "7")
        // Selector 2 has no format string, so the notification keeps its previous text.
        assertEquals("2 of 5 km", notificationText())
        gameData.progressProto = Base64.encodeToString("garbage".toByteArray(), Base64.DEFAULT)
        // Bytes that do not parse as the message are cleared from GameData by the service, and the
        // notification keeps its last text.
        assertEquals("", gameData.progressProto)
        assertEquals("2 of 5 km", notificationText())

        // A destroyed service stops listening to sensors and to progress.
        service.onDestroy()
        assertFalse(shadowOf(context.getSystemService(SensorManager::class.java)).hasListener(service))
        gameData.progressProto = Base64.encodeToString("garbage".toByteArray(), Base64.DEFAULT)
        assertNotEquals("", gameData.progressProto)
    }
}
