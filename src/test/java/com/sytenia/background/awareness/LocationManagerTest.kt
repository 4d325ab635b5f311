/*
 * Tests LocationManager against mocked Play services clients. Geofences are saved only when adding
 * succeeds, the visit fence id is never removed, and the location is read only off the main
 * thread. A visit dwell fence is added once enough time has passed since the last visit. Static
 * mocks of LocationServices and ActivityRecognition are opened before each test and closed after
 * it, so they do not outlast the test.
 */
package com.sytenia.background.awareness

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper.getMainLooper
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.*
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT
import com.google.android.gms.location.DetectedActivity.STILL
import com.google.android.gms.location.DetectedActivity.WALKING
import com.google.android.gms.tasks.Tasks
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.MockedStatic
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Play services' backend is absent: static mocks hand LocationManager clients whose tasks succeed.
@RunWith(RobolectricTestRunner::class)
class LocationManagerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val geo = mock(GeofencingClient::class.java)
    private val fused = mock(FusedLocationProviderClient::class.java)
    private lateinit var statics: List<MockedStatic<*>>
    /**
     * Captures each GeofencingRequest passed to addGeofences, across calls.
     */
    private val request = ArgumentCaptor.forClass(GeofencingRequest::class.java)
    /**
     * A getter, so each read builds fresh preferences that show the current stored values.
     */
    private val prefs get() = AwarenessPreferences(ctx)

    @Before
    fun setUp() {
        val ls = mockStatic(LocationServices::class.java)
        ls.`when`<GeofencingClient> { LocationServices.getGeofencingClient(any(Context::class.java)) }.thenReturn(geo)
        ls.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(any(Context::class.java)) }
            .thenReturn(fused)
        val ar = mockStatic(ActivityRecognition::class.java)
        ar.`when`<ActivityRecognitionClient> { ActivityRecognition.getClient(any(Context::class.java)) }
            .thenReturn(mock(ActivityRecognitionClient::class.java))
        statics = listOf(ls, ar)
        val available = mock(LocationAvailability::class.java)
        `when`(available.isLocationAvailable).thenReturn(true)
        `when`(fused.locationAvailability).thenReturn(Tasks.forResult(available))
        // The last known location is (5, 6), the values the location tests expect back.
        `when`(fused.lastLocation).thenReturn(Tasks.forResult(Location("").apply { latitude = 5.0; longitude = 6.0 }))
    }

    @After
    fun tearDown() = statics.forEach { it.close() }

    // Play services' tasks may not be awaited on the main thread.
    private fun <T> offMain(block: () -> T): T {
        var result: T? = null
        // Runs block on a new thread and joins it; result!! requires block to return non-null.
        thread { result = block() }.join()
        return result!!
    }

    @Test
    fun addGeofenceBuildsRequestAndSavesOnlyOnSuccess() {
        // The first call succeeds and the second fails, so only fence a should be saved.
        `when`(geo.addGeofences(any(), any()))
            .thenReturn(Tasks.forResult(null), Tasks.forException(Exception("refused")))
        val manager = LocationManager(ctx)
        // The first call, with both flags true, yields 7 as initial trigger and as transition
        // types, and keeps the 5000 loitering delay. The second, with the first flag false, yields
        // an exit-only request.
        assertTrue(offMain { manager.addGeofence("a", 1.0, 2.0, 30.0, 5000, true, true) })
        assertFalse(offMain { manager.addGeofence("b", 3.0, 4.0, 9.0, 0, false, true) })
        verify(geo, times(2)).addGeofences(request.capture(), any())
        val (all, exitOnly) = request.allValues
        assertEquals(7, all.initialTrigger)
        assertEquals(listOf(7, 5000), all.geofences[0].let { listOf(it.transitionTypes, it.loiteringDelay) })
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_EXIT, exitOnly.initialTrigger)
        assertEquals(listOf(Geofence.GEOFENCE_TRANSITION_EXIT, 0),
            exitOnly.geofences[0].let { listOf(it.transitionTypes, it.loiteringDelay) })
        // Only the successful fence is saved, as a JSON array of its id, centre and radius.
        assertEquals("""[{"identifier":"a","latitude":1.0,"longitude":2.0,"radius":30.0}]""", prefs.savedAndroidGeofences)
    }

    @Test
    fun clearGeofencesKeepsTheReservedId() {
        `when`(geo.removeGeofences(anyList())).thenReturn(Tasks.forResult(null))
        prefs.savedAndroidGeofences = "[]"
        val manager = LocationManager(ctx)
        // A list holding only the reserved id returns true without calling the client, even on the
        // main thread.
        assertTrue(manager.clearGeofences(arrayOf(VISIT_DWELL_FENCE_ID)))
        verifyNoInteractions(geo)
        assertTrue(offMain { manager.clearGeofences(arrayOf("a", VISIT_DWELL_FENCE_ID, "b")) })
        // The reserved id is filtered out of the removal list, and the saved geofences are blanked
        // afterwards.
        verify(geo).removeGeofences(listOf("a", "b"))
        assertEquals("", prefs.savedAndroidGeofences)
    }

    @Test
    fun currentLocationOnlyOffTheMainThread() {
        val manager = LocationManager(ctx)
        // On the main thread currentLocation returns (0, 0) without touching the fused client.
        assertArrayEquals(doubleArrayOf(0.0, 0.0), manager.currentLocation(), 0.0)
        verifyNoInteractions(fused)
        assertArrayEquals(doubleArrayOf(5.0, 6.0), offMain { manager.currentLocation() }, 0.0)
    }

    private fun transition(activity: Int, type: Int) {
        // Broadcasts one activity transition event, serialized into the extra Play services uses,
        // then idles the main looper.
        val intent = Intent("com.sytenia.DetectedStillActivityAction").setClass(ctx, VisitActivityReceiver::class.java)
        val result = ActivityTransitionResult(listOf(ActivityTransitionEvent(activity, type, 0)))
        SafeParcelableSerializer.serializeToIntentExtra(result, intent,
            "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        ctx.sendBroadcast(intent)
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun visitFenceOnlyAfterTheMinimumGap() {
        `when`(geo.addGeofences(any(), any())).thenReturn(Tasks.forResult(null))
        // With a visit just now, still-enter and walking-enter only update recentActivity and add
        // no fence.
        prefs.lastVisitTimeMs = System.currentTimeMillis()
        transition(STILL, ACTIVITY_TRANSITION_ENTER)
        transition(WALKING, ACTIVITY_TRANSITION_ENTER)
        assertEquals(mapOf(STILL to ACTIVITY_TRANSITION_ENTER, WALKING to ACTIVITY_TRANSITION_ENTER), prefs.recentActivity)
        // Moving the last visit back by minTimeBetweenVisitsMs makes the gap at least the minimum
        // when the walking exit arrives, so a fence is added.
        prefs.lastVisitTimeMs = System.currentTimeMillis() - prefs.minTimeBetweenVisitsMs
        transition(WALKING, ACTIVITY_TRANSITION_EXIT)
        // The fence is added asynchronously, so verify waits up to five seconds.
        verify(geo, timeout(5000)).addGeofences(request.capture(), any())
        val fence = request.value.geofences.single()
        // The dwell fence is centred on the last location (5, 6), with a 40 m radius, a 180000 ms
        // loitering delay and dwell as its only transition.
        assertEquals(listOf(VISIT_DWELL_FENCE_ID, 5.0, 6.0, 40f, 180000, Geofence.GEOFENCE_TRANSITION_DWELL),
            fence.run { listOf(requestId, latitude, longitude, radius, loiteringDelay, transitionTypes) })
        verify(geo, times(1)).addGeofences(any(), any())
        // lastDwellFenceCreatedMs is written after the add; the loop waits up to about two seconds
        // for it.
        repeat(100) { if (prefs.lastDwellFenceCreatedMs == 0L) Thread.sleep(20) }
        assertNotEquals(0L, prefs.lastDwellFenceCreatedMs)
    }
}
