/*
 * Checks in Robolectric that launching PowUnityPlayerActivity while its player field already holds
 * a player leaves the activity resumed, with only a newly made player live and the menu started
 * exactly once, from that activity.
 */
package com.sytenia.pow

import org.robolectric.RuntimeEnvironment
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.work.Configuration
import androidx.work.WorkManager
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchQuitsAnEarlierPlayerResumesAndStartsTheMenu() {
        val context = RuntimeEnvironment.getApplication()
        // An executor that runs each task on the calling thread leaves no work queued during
        // launch pending when the assertions run.
        WorkManager.initialize(context, Configuration.Builder().setExecutor { it.run() }.build())
        // The stubs keep these lists in static fields that outlive earlier tests in the same
        // sandbox, so they are emptied before launching.
        UnityPlayer.livePlayers.clear()
        uk.lgl.MainActivity.startedFrom.clear()

        val controller = Robolectric.buildActivity(PowUnityPlayerActivity::class.java)
        val activity = controller.get()
        val earlier = UnityPlayer(activity)
        // The field is set before setup, so onCreate meets an existing player; the livePlayers
        // check then shows that this earlier one was quit and replaced.
        ReflectionHelpers.setField(activity, "mUnityPlayer", earlier)
        controller.setup()

        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity))
        val player = ReflectionHelpers.getField<UnityPlayer>(activity, "mUnityPlayer")
        assertEquals(listOf(player), UnityPlayer.livePlayers.toList())
        assertTrue(player !== earlier)
        assertSame(activity, uk.lgl.MainActivity.startedFrom.single())
    }
}
