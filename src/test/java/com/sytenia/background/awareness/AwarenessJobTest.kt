/*
 * Robolectric tests of geofence-driven awareness work. They cover intent parsing into
 * AwarenessJobData, the geofence and visit-dwell receivers, boot scheduling, and the boot worker
 * with service shutdown. WorkManager is replaced by a synchronous instance so that work can be
 * inspected by tag. Geofence intents carry the extras GeofencingEvent.fromIntent reads, and
 * background steps are awaited by idling the main looper.
 */
package com.sytenia.background.awareness

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper.getMainLooper
import android.os.Parcel
import android.os.Parcelable
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
import com.google.android.gms.location.GeofencingEvent
import com.sytenia.background.GameData
import com.sytenia.background.GeofenceEvent
import com.sytenia.testing.executorThreads
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AwarenessJobTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val bootTag = "hh-awareness-boot-job-service"
    /**
     * Deep stubs let inputData be stubbed below, while other WorkerParameters getters return mocks
     * rather than null.
     */
    private val params = mock(WorkerParameters::class.java, RETURNS_DEEP_STUBS)

    // A synchronous WorkManager on an in-memory database; with no network the awareness work stays enqueued.
    @Before
    fun setUp() {
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val direct = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        // setDelegate makes WorkManager.getInstance in the code under test return this instance,
        // and the direct executor runs each step on the calling thread.
        WorkManagerImpl.setDelegate(WorkManagerImpl(ctx, config, WorkManagerTaskExecutor(direct), true))
        // Workers built from these params read empty input data.
        `when`(params.inputData).thenReturn(Data.EMPTY)
    }

    private fun works(tag: String = AwarenessWorker.AWARENESS_JOB_TAG) =
        WorkManager.getInstance(ctx).getWorkInfosByTag(tag).get()

    // Background work may wait for the main looper (the service bridge posts to it).
    private fun <T> until(get: () -> T?): T {
        // Polls up to 500 times, 10 ms apart (about five seconds), and returns the first non-null
        // value.
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    // The intent Play services sends for a geofence transition.
    private fun fenceIntent(action: String, receiver: Class<*>, transition: Int, vararg ids: String) =
        Intent(action).setClass(ctx, receiver)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(ids.map {
                // Each fence is parcelled and its bytes marshalled, the form the geofence list
                // extra holds; the region values only need to be valid.
                val fence = Geofence.Builder().setRequestId(it).setCircularRegion(1.0, 2.0, 50f)
                    .setTransitionTypes(transition).setLoiteringDelay(0).setExpirationDuration(-1).build()
                val parcel = Parcel.obtain()
                (fence as Parcelable).writeToParcel(parcel, 0)
                // Recycling after marshall is harmless, because marshall returns a separate byte
                // array.
                parcel.marshall().also { parcel.recycle() }
            }))

    @Test
    fun jobDataRoundTripsAndBadDataEndsInSuccess() {
        val event = GeofencingEvent.fromIntent(
            fenceIntent("a", AwarenessReceiver::class.java, GEOFENCE_TRANSITION_EXIT, "f1", "f2"))
        // Converting to Data and back checks that action, event and ids survive WorkManager's
        // input format.
        val data = AwarenessJobData(AwarenessJobData(event).toData())
        assertEquals(AwarenessJobData.GEOFENCE_ACTION, data.awarenessAction)
        assertEquals(GeofenceEvent.EXITED, data.geofenceEvent)
        assertArrayEquals(arrayOf("f1", "f2"), data.geofenceIds)
        // Both an error intent and a null event give UNDEFINED.
        val error = GeofencingEvent.fromIntent(Intent().putExtra("gms_error_code", 1000))
        assertEquals(GeofenceEvent.UNDEFINED, AwarenessJobData(error).geofenceEvent)
        assertEquals(GeofenceEvent.UNDEFINED, AwarenessJobData(null as GeofencingEvent?).geofenceEvent)
        // With empty input data the worker still ends in success.
        assertEquals(Result.success(), runBlocking { AwarenessWorker(ctx, params).doWork() })
    }

    @Test
    fun geofenceIntentReachesProcessorAndNative() {
        // Below S launchWork runs the processor at once.
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK 30 selects that path; the finally block restores the real level for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        val threads = executorThreads()
        try {
            ctx.sendBroadcast(fenceIntent("com.sytenia.GeofenceTransition", AwarenessReceiver::class.java,
                GEOFENCE_TRANSITION_ENTER, "f1", "f2"))
            // Waits until processing stamps a nonzero geofence update time; one native recordEvent
            // is logged per fence id.
            until { GameData(ctx).geofenceUpdateTimestampMs.takeIf { it != 0L } }
            assertEquals(listOf("recordEvent AwarenessService ENTERED:f1 2", "recordEvent AwarenessService ENTERED:f2 2"),
                ShadowLog.getLogsForTag("SyteNiaPlugin").map { it.msg })
            // No executor threads remain beyond those present before the broadcast.
            assertEquals(threads, executorThreads())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun dwellReceiverLaunchesTheVisitJobOnDwellOnly() {
        val prefs = AwarenessPreferences(ctx)
        val threads = executorThreads()
        // After enter and exit, the top of the next pass finds no work and no visit time; only
        // dwell, sent last, launches the job.
        for (transition in listOf(GEOFENCE_TRANSITION_ENTER, GEOFENCE_TRANSITION_EXIT, GEOFENCE_TRANSITION_DWELL)) {
            assertTrue(works().isEmpty())
            assertEquals(0L, prefs.lastVisitTimeMs)
            ctx.sendBroadcast(fenceIntent("com.sytenia.VisitDwellFence", VisitDwellFenceReceiver::class.java,
                transition, VISIT_DWELL_FENCE_ID))
            shadowOf(getMainLooper()).idle()
        }
        until { works().firstOrNull() }
        // The dwell also stores a visit time.
        assertNotEquals(0L, prefs.lastVisitTimeMs)
        assertEquals(threads, executorThreads())
    }

    @Test
    fun bootReceiverSchedulesOnlyOnBootWhenInitialized() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Before initialization a boot broadcast schedules nothing, and after it a non-boot action
        // schedules nothing either.
        BootReceiver().onReceive(ctx, boot)
        GameData(ctx).awarenessServiceInitialized = true
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(works(bootTag).isEmpty())
        BootReceiver().onReceive(ctx, boot)
        // One boot intent, once initialized, yields exactly one boot work item.
        assertEquals(1, works(bootTag).size)
    }

    @Test
    fun bootWorkerRestartsTheServiceAndShutdownStopsIt() {
        // The boot worker marks awareness initialized and enqueues awareness work; shutdownService
        // reverses both and cancels that work.
        assertEquals(Result.success(), BootWorker(ctx, params).doWork())
        assertTrue(GameData(ctx).awarenessServiceInitialized)
        until { works().firstOrNull() }
        AwarenessDispatcher(ctx).shutdownService()
        assertFalse(GameData(ctx).awarenessServiceInitialized)
        assertEquals(WorkInfo.State.CANCELLED, works().single().state)
    }
}
