package com.sytenia.example

import androidx.startup.AppInitializer
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.calrarix.platform.omni.OmniDeepLinkListenerService
import com.google.firebase.messaging.MessageForwardingService
import com.sytenia.adventuresync.AdventureSyncActivity
import com.sytenia.pow.PowUnityPlayerActivity
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its Android host here: the host's part (the startup provider's
 * WorkManager, the Unity launcher's plug-ins) and the launcher activity through onResume, then prints
 * what reached the stand-ins. Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Android runs the manifest's providers at process start; androidx.startup's brings up WorkManager.
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)

        val activity = Robolectric.buildActivity(PowUnityPlayerActivity::class.java).setup().get()
        // The Unity launcher makes the plug-ins once the engine runs, and forwards the lifecycle.
        val plugins = listOf(AdventureSyncActivity(), OmniDeepLinkListenerService())
        plugins.forEach { it.onCreate(null); it.onStart(); it.onResume() }
        shadowOf(android.os.Looper.getMainLooper()).idle()

        println("== Started ${app.packageName}")
        println("activity: ${activity.javaClass.simpleName} " +
            ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity))
        println("Unity players: ${UnityPlayer.livePlayers.size}, current activity: ${UnityPlayer.currentActivity?.javaClass?.simpleName}")
        println("uk.lgl menu started from: ${uk.lgl.MainActivity.startedFrom.map { it.javaClass.simpleName }}")
        println("plug-ins: ${plugins.map { it.javaClass.simpleName }}")
        println("Unity messages: ${UnityPlayer.sentMessages}")
        println("forwarded pushes: ${MessageForwardingService.receivedIntents.size}")
        val work = WorkManager.getInstance(app)
        for (tag in listOf("hh-sensor-job-service-recurring", "awareness-worker")) {
            println("work '$tag': ${work.getWorkInfosByTag(tag).get().map { it.state }}")
        }
    }
}
