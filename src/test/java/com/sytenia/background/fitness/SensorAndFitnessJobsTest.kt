/*
 * Tests the sensor and fitness job dispatchers and their workers against a WorkManagerImpl built
 * on an in-memory database with direct executors. Dispatchers must keep one recurring request
 * under a fixed tag across repeated scheduling, add a one-off request when triggered and cancel
 * both. Workers are enqueued and started by hand and judged by what they log under their class
 * name. SensorWorker is taken through its branches in order, with permissions, upload time and
 * queued samples in SensorPreferences changed between runs, so each run sees the state the
 * previous one left.
 */
package com.sytenia.background.fitness

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.sytenia.background.sensor.SensorJobDispatcher
import com.sytenia.background.sensor.SensorPreferences
import com.sytenia.background.sensor.SensorWorker
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SensorAndFitnessJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val app = shadowOf(context as Application)
    private val prefs = SensorPreferences(context)
    private lateinit var workManager: WorkManagerImpl

    /**
     * WorkManager on an in-memory database with no scheduler (work-testing is not served here):
     * enqueued work runs only when a test starts it, as a scheduler would once constraints are met.
     */
    @Before
    fun setUp() {
        // Runs every task on the calling thread, so enqueueing and database writes are done when
        // each call returns.
        val now = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(now).setTaskExecutor(now).build()
        val tasks = WorkManagerTaskExecutor(now)
        // true asks for an in-memory database, so nothing carries over between tests.
        val db = WorkDatabase.create(context, now, true)
        workManager = WorkManagerImpl(context, config, tasks, db, emptyList(), Processor(context, config, tasks, db, emptyList()))
        // Installed as the process-wide instance, so WorkManager.getInstance in the dispatchers
        // returns this one; tearDown clears it.
        WorkManagerImpl.setDelegate(workManager)
    }

    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        // Closed here so the next setUp starts from an empty database.
        workManager.workDatabase.close()
    }

    /**
     * Blocks on the future, which the direct executors have already completed.
     */
    private fun work(tag: String) = workManager.getWorkInfosByTag(tag).get()

    /** Enqueues and starts the worker, waits for it to finish and returns what it logged. */
    private fun run(worker: Class<out ListenableWorker>): List<String> {
        // Cleared first so the returned lines come from this run only.
        ShadowLog.clear()
        val request = OneTimeWorkRequest.from(worker)
        workManager.enqueue(request).result.get()
        // Started directly, since no scheduler is registered to pick the request up.
        workManager.startWork(request.stringId)
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so work
        // posted there can finish.
        repeat(500) {
            if (workManager.getWorkInfoById(request.id).get().state.isFinished) {
                return ShadowLog.getLogsForTag(worker.simpleName).map { it.msg }
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("worker did not finish")
    }

    @Test
    fun sensorJobScheduledOnceTriggeredAndCancelled() {
        val dispatcher = SensorJobDispatcher(context)
        dispatcher.scheduleSensorJob()
        val id = work("hh-sensor-job-service-recurring").single().id
        dispatcher.scheduleSensorJob()
        dispatcher.triggerSensorJob()
        // Scheduling twice keeps the same recurring request instead of adding a second one.
        assertEquals(id, work("hh-sensor-job-service-recurring").single().id)
        assertEquals(WorkInfo.State.ENQUEUED, work("hh-sensor-job-service-single").single().state)
        // The dispatcher mirrors its state in SensorPreferences.isScheduled.
        assertTrue(prefs.isScheduled)

        dispatcher.unscheduleSensorJob()
        assertEquals(WorkInfo.State.CANCELLED, work("hh-sensor-job-service-recurring").single().state)
        assertEquals(WorkInfo.State.CANCELLED, work("hh-sensor-job-service-single").single().state)
        assertFalse(prefs.isScheduled)
    }

    @Test
    fun fitnessJobScheduledOnceTriggeredAndCancelled() {
        val dispatcher = FitnessJobDispatcher(context)
        dispatcher.scheduleFitnessJob()
        val id = work("hh-fitness-job-service-recurring").single().id
        val spec = workManager.workDatabase.workSpecDao().getWorkSpec(id.toString())!!
        // The recurring fitness request runs hourly and only with a network connection.
        assertEquals(TimeUnit.MINUTES.toMillis(60), spec.intervalDuration)
        assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
        dispatcher.scheduleFitnessJob()
        dispatcher.triggerFitnessJob()
        assertEquals(id, work("hh-fitness-job-service-recurring").single().id)
        assertEquals(WorkInfo.State.ENQUEUED, work("hh-fitness-job-service-single").single().state)

        dispatcher.unscheduleFitnessJob()
        assertEquals(WorkInfo.State.CANCELLED, work("hh-fitness-job-service-recurring").single().state)
        assertEquals(WorkInfo.State.CANCELLED, work("hh-fitness-job-service-single").single().state)
    }

    @Test
    fun fitnessWorkerEndsWithoutGoogleFitPermission() {
        // No permissions are granted in this test, so the worker stops at its permission check.
        assertTrue(run(FitnessWorker::class.java).contains("Ending FitnessWorker job: Not all permissions granted."))
    }

    @Test
    fun sensorWorkerEndsInEachBranch() {
        val location = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        // Location is granted but activity recognition denied, so this run ends at the permission
        // branch.
        app.grantPermissions(*location)
        app.denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertTrue(run(SensorWorker::class.java).contains("Ending SensorWorker job: Not all permissions granted."))
        // Ending on permissions starts no service.
        assertNull(app.nextStartedService)
        // wakeCount rises on every run, even one that ends early; the four runs end at 4.
        assertEquals(1, prefs.wakeCount)

        app.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        prefs.lastUploadTimeMs = System.currentTimeMillis()
        // Unlike the permission-denied run, this one starts a service and logs that the last
        // upload was within 60000 ms.
        assertTrue(run(SensorWorker::class.java).any { it.contains("within 60000ms of the last upload") })
        assertNotNull(app.nextStartedService)

        prefs.lastUploadTimeMs = 0
        // With the upload time reset and nothing queued, the worker skips and leaves
        // lastUploadTimeMs at 0.
        assertTrue(run(SensorWorker::class.java).contains("no samples to process, skip"))
        assertEquals(0L, prefs.lastUploadTimeMs)

        val source = DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).setType(DataSource.TYPE_RAW).build()
        // Two step samples of 120 and 80 are queued as JSON in the format the listener service
        // writes.
        prefs.sensorSamples = Json.encodeToString(arrayOf(120, 80).map {
            AndroidFitnessSample(AndroidFitnessSample.FitnessSampleType.STEPS.value, 1L, 2L, it, source, source, 1)
        })
        val log = run(SensorWorker::class.java)
        // Queued step values are summed: 120 + 80 logs Steps: 200.0.
        assertTrue(log.any { it.contains("Steps: 200.0") })
        // Logged by the upload's callback, which the native stand-in calls.
        assertTrue(log.contains("Processed 2 samples."))
        // A completed upload records its time.
        assertTrue(prefs.lastUploadTimeMs > 0)
        assertEquals(4, prefs.wakeCount)
    }
}
