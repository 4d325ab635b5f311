/*
 * Checks that resuming the Unity plugin activity clears the client's first-launch flag. It also
 * checks that an activity result and a permission result are each passed on through
 * PermissionsManager's shared handler.
 */
package com.sytenia.adventuresync

import android.app.Activity
import android.os.Handler
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sytenia.background.ClientPreferences
import com.sytenia.background.permissions.PermissionsManager
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdventureSyncActivityTest {
  @Test
  fun resumeStartsServicesAndResultsReachClient() {
    val activity = Robolectric.buildActivity(Activity::class.java).get()
    // work-testing is not served here: WorkManager is set up as its test helper does, synchronously.
    val config = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    // setDelegate installs this instance as the process-wide WorkManager, so work scheduled during
    // onResume runs on the calling thread.
    WorkManagerImpl.setDelegate(WorkManagerImpl(activity, config, WorkManagerTaskExecutor(SynchronousExecutor()), true))
    UnityPlayer.currentActivity = activity
    val plugin = AdventureSyncActivity()
    plugin.onResume()
    assertFalse(ClientPreferences(activity).firstLaunch)

    val handler = mock(Handler::class.java)
    // The handler is static state; replacing it with a mock makes each forwarded result visible as
    // one post call.
    PermissionsManager.handler = handler
    plugin.onActivityResult(62387, Activity.RESULT_OK, null)
    plugin.onRequestPermissionsResult(62386, arrayOf(), intArrayOf())
    // Two posts are expected, one for the activity result and one for the permission result.
    verify(handler, times(2)).post(any())
  }
}
