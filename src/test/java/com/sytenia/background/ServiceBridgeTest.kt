/*
 * Tests two service-bridge entry points with the native library loaded. An empty fitness upload
 * reports NO_SAMPLES. The periodic settings download runs only when the recorded last download is
 * at least a day away from now in either direction. A run is detected by its initServiceController
 * log line.
 */
package com.sytenia.background

import android.content.Context
import android.os.Looper
import com.sytenia.bgcore.util.ContentProviderPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ServiceBridgeTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun loadNatives() {
        System.loadLibrary("adventuresync")
    }

    @Test
    fun emptyUploadAnswersNoSamples() {
        val codes = mutableListOf<FitnessUpdateErrorCode>()
        processFitnessSamples(emptyArray()) { codes += it }
        assertEquals(listOf(FitnessUpdateErrorCode.NO_SAMPLES), codes)
    }

    @Test
    fun settingsDownloadedOnlyAfterADayAndRecorded() {
        // The lastTimeSettingsDownload key is written directly through this store, without a
        // Defaults instance.
        val defaults = ContentProviderPreferences(context, context.packageName)
        fun downloads(lastMs: Long? = null): Boolean {
            lastMs?.let { defaults.putValue("lastTimeSettingsDownload", it) }
            ShadowLog.clear()
            // Unconfined starts the coroutine on this thread; idling the main looper lets posted
            // steps finish, so the job is complete before the log is read.
            val job = CoroutineScope(Dispatchers.Unconfined).async { periodicSettingsDownload(context) }
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(job.isCompleted)
            return ShadowLog.getLogsForTag("ServiceBridge").any { it.msg == "initServiceController" }
        }
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        // 23 hours ago is too recent. 25 hours ahead, epoch 0 and 26 hours ago each trigger a
        // download.
        assertFalse(downloads(now - 23 * hour))
        assertTrue(downloads(now + 25 * hour)) // a clock set back counts too
        assertTrue(downloads(0))
        assertTrue(downloads(now - 26 * hour))
        assertTrue(Defaults(context).lastTimeSettingsDownload >= now)
        // The last run stored the current time, so calling again without touching it is skipped.
        assertFalse(downloads())
    }
}
