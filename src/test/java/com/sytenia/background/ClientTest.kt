/*
 * Robolectric tests of the background client: which services start on initialization, the
 * permissions each service requires per SDK level, permission status, fitness sign-in requests,
 * activity-result routing, settings deep links and notifications. Permissions are granted or
 * denied through the shadow application. A fitness account is planted in the Play services sign-in
 * store. WorkManager tags show what was enqueued or cancelled.
 */
package com.sytenia.background

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.sytenia.background.configuration.ConfigurationUIFactory
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.bgcore.util.or
import com.sytenia.testing.executorThreads
import com.sytenia.testing.resetPlayServicesCaches
import com.sytenia.testing.startWorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These are the runtime permissions behind the location and activity flags at the default SDK
     * level; granting all of them lets each configured service start.
     */
    private val locationAndActivity = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION
    )

    /**
     * States are collapsed to a set so the assertions hold however many work items share a tag.
     */
    private fun states(work: WorkManager, tag: String) = work.getWorkInfosByTag(tag).get().map { it.state }.toSet()

    // Google's library keeps the signed-in account, with its granted scopes, in its (obfuscated) sign-in store.
    private fun signInWithFitnessScope() = zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN,
        GoogleSignInAccount.zaa("1", null, "walker@example.com", null, null, null, null, 0L, "1",
            FitnessSettings.fitnessOptions.impliedScopes.toSet()))

    /**
     * resetPlayServicesCaches runs before each test and the stored sign-in is cleared after it, so
     * tests do not share an account.
     */
    @Before
    fun freshPlayServices() = resetPlayServicesCaches()

    @After
    fun signOut() = zbn.zbc(context).zbd()

    @Test
    fun resumeRunsConfiguredServicesWithTheirPermissionsOnly() {
        val work = startWorkManager(context) { }
        shadowOf(context).grantPermissions(*locationAndActivity)
        signInWithFitnessScope()
        // A nonzero refresh date shows whether initialization reset it; it goes to 0 only on the
        // run where every service starts.
        GameData(context).lastClusterRefreshDateMs = 5L
        // Three services are combined with both forms of or; value is the Long bit mask stored in
        // Defaults.
        Defaults(context).configuredServices = or(Services.FITNESS, Services.AWARENESS).or(Services.SENSOR).value

        initializeBackgroundService(context)
        assertEquals(0L, GameData(context).lastClusterRefreshDateMs)
        assertEquals(setOf(WorkInfo.State.ENQUEUED), states(work, "hh-sensor-job-service-recurring"))
        assertEquals(setOf(WorkInfo.State.ENQUEUED), states(work, "hh-fitness-job-service-recurring"))
        // With every permission and the fitness scope, sensor and fitness recurring work is
        // enqueued and awareness is marked initialized.
        assertTrue(GameData(context).awarenessServiceInitialized)

        GameData(context).lastClusterRefreshDateMs = 5L
        // Denying only activity recognition stops all three services, since each requires
        // ACTIVITY. Their work is cancelled, awareness is marked uninitialized and the refresh
        // date is left at 5.
        shadowOf(context).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        initializeBackgroundService(context)
        assertEquals(5L, GameData(context).lastClusterRefreshDateMs)
        assertEquals(setOf(WorkInfo.State.CANCELLED), states(work, "hh-sensor-job-service-recurring"))
        assertEquals(setOf(WorkInfo.State.CANCELLED), states(work, "hh-fitness-job-service-recurring"))
        assertFalse(GameData(context).awarenessServiceInitialized)
    }

    @Test
    fun permissionsRequiredFollowTheSdkLevel() {
        val manager = PermissionsManager(context)
        // At the default SDK, each of these services needs location, background location, activity
        // and precise location. Fitness also needs the fitness permission, and breadcrumb does not
        // need activity.
        val all = or(Permissions.LOCATION, Permissions.BACKGROUND_LOCATION).or(Permissions.ACTIVITY).or(Permissions.PRECISE_LOCATION)
        assertEquals(all.or(Permissions.FITNESS).value, manager.permissionsRequired(Services.FITNESS.value))
        assertEquals(all.value, manager.permissionsRequired(Services.AWARENESS.value))
        assertEquals(all.value, manager.permissionsRequired(Services.SENSOR.value))
        // Subtracting clears just the ACTIVITY bit, because that bit is set in all.
        assertEquals(all.value - Permissions.ACTIVITY.value, manager.permissionsRequired(Services.BREADCRUMB.value))
        // At SDK 29, fitness needs only fitness, background location and activity, and breadcrumb
        // needs only background location. At 28, sensor needs only location.
        withSdk(29) {
            assertEquals(or(Permissions.FITNESS, Permissions.BACKGROUND_LOCATION).or(Permissions.ACTIVITY).value,
                manager.permissionsRequired(Services.FITNESS.value))
            assertEquals(Permissions.BACKGROUND_LOCATION.value, manager.permissionsRequired(Services.BREADCRUMB.value))
        }
        withSdk(28) { assertEquals(Permissions.LOCATION.value, manager.permissionsRequired(Services.SENSOR.value)) }
        // UNSET and 0x3, a mask with two bits set, both throw IllegalArgumentException.
        for (bad in listOf(Services.UNSET.value, 0x3L)) {
            assertTrue(runCatching { manager.permissionsRequired(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun statusAndAvailability() {
        val manager = PermissionsManager(context)
        assertEquals(PermissionStatus.DENIED.value, manager.permissionStatus(Permissions.LOCATION.value))
        assertEquals(PermissionStatus.DENIED.value, manager.permissionStatus(Permissions.FITNESS.value))
        // Coarse plus background location yields GRANTED_IN_USE for location and GRANTED_ALWAYS
        // for background location, while precise location stays DENIED.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(PermissionStatus.GRANTED_IN_USE.value, manager.permissionStatus(Permissions.LOCATION.value))
        assertEquals(PermissionStatus.GRANTED_ALWAYS.value, manager.permissionStatus(Permissions.BACKGROUND_LOCATION.value))
        assertEquals(PermissionStatus.DENIED.value, manager.permissionStatus(Permissions.PRECISE_LOCATION.value))
        // Breadcrumb still lacks precise location here.
        assertFalse(manager.allPermissionsGrantedFor(Services.BREADCRUMB))
        signInWithFitnessScope()
        assertEquals(PermissionStatus.GRANTED_ALWAYS.value, manager.permissionStatus(Permissions.FITNESS.value))

        // availableServices reports breadcrumb and sensor even though
        // allPermissionsGrantedFor(BREADCRUMB) was false above, so it does not require every
        // permission.
        assertEquals(or(Services.BREADCRUMB, Services.SENSOR).value, manager.availableServices())
    }

    @Test
    fun requestsAskTheActivityAndSignInOnceForFitness() {
        System.loadLibrary("SyteNiaPlugin")
        val activity = org.robolectric.Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = PermissionsManager(activity)
        // A runtime permission is asked of the activity as one request with code 62386, naming
        // only ACTIVITY_RECOGNITION.
        manager.requestPermission(Permissions.ACTIVITY.value)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(62386, asked.requestCode)
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), asked.requestedPermissions.toList())
        // This drains the started-activity queue, so any activity found later comes from the
        // fitness requests.
        shadowOf(activity).nextStartedActivityForResult

        val threads = executorThreads()
        // Two fitness requests made without the fitness scope each leave a waiting continuation,
        // but only one sign-in activity is started, with code 62383.
        manager.requestPermission(Permissions.FITNESS.value)
        manager.requestPermission(Permissions.FITNESS.value)
        // The static signInContinuations list is read by reflection; the test holds the live list,
        // so its size tracks pending requests.
        val waiting = PermissionsManager::class.java.getDeclaredField("signInContinuations")
            .apply { isAccessible = true }.get(null) as List<*>
        val started = mutableListOf<Int>()
        val deadline = System.currentTimeMillis() + 5000
        // The requests proceed off the main thread and may post to it. The loop idles the main
        // looper until both continuations wait and an activity has started, or five seconds pass.
        while ((waiting.size < 2 || started.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivityForResult?.let { started.add(it.requestCode) }
        }
        assertEquals(2, waiting.size)
        assertEquals(listOf(62383), started)

        // A single result with the sign-in code resumes and removes every pending continuation.
        handleActivityResult(62383, null)
        assertTrue(waiting.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // The executor thread set is compared before and after to check that no extra executor
        // threads were left behind.
        assertEquals(threads, executorThreads())
    }

    @Test
    fun activityResultsReachTheirTargetOnlyWithAHandler() {
        System.loadLibrary("SyteNiaPlugin")
        // With no handler, a dialog result is dropped and the callback never runs.
        PermissionsManager.handler = null
        val results = mutableListOf<DialogResult>()
        val host = org.robolectric.Robolectric.buildActivity(Activity::class.java).setup().get()
        ConfigurationUIFactory.showFinalDialog(host, true) { results.add(it) }
        handleActivityResult(62390, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(results.isEmpty())

        // Results are delivered after a PermissionsManager is constructed, so the handler is in
        // place from here on.
        PermissionsManager(context)
        // An unknown code posts nothing and leaves the looper idle, while 62384 does post work.
        handleActivityResult(4242, null)
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        handleActivityResult(62384, null)
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
        // The outcome travels in the DIALOG_RESULT_EXTRA extra and reaches the showFinalDialog
        // callback as DialogResult.OK.
        handleActivityResult(62390, Intent().putExtra("DIALOG_RESULT_EXTRA", DialogResult.OK.value))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(DialogResult.OK), results)
    }

    @Test
    fun settingsAndNotifications() {
        // The stock Settings activity is absent; another activity answers the generic action.
        val details = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        shadowOf(context.packageManager).addActivityIfNotPresent(details)
        shadowOf(context.packageManager).addIntentFilterForActivity(details,
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
        // checkActivities(true) makes startActivity fail unless a registered activity resolves the
        // intent, so the filter above must match.
        shadowOf(context).checkActivities(true)
        deepLinkToSettings(context)
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The intent opens this app's details page through a package: URI naming this package.
        assertEquals("package:${context.packageName}", intent.dataString)

        val label = context.getString(R.string.app_name)
        // A null title makes the notification fall back to the app name, which also names its
        // channel.
        val untitled = Notifier(context).createNotification(3, null, "walk")
        assertEquals(label, untitled.channelId)
        assertEquals(label, untitled.extras.getString("android.title"))
        // Posting with id 7 lets the shadow NotificationManager return the same notification by
        // that id.
        Notifier(context).postNotification(7, "Steps", "1000 steps")
        val posted = shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).getNotification(7)
        assertEquals("Steps", posted.extras.getString("android.title"))
        assertEquals("1000 steps", posted.extras.getString("android.text"))
    }

    /**
     * Overrides Build.VERSION.SDK_INT by reflection for the block; finally restores it, so a
     * failing assertion cannot change the SDK seen by later code.
     */
    private fun withSdk(sdk: Int, block: () -> Unit) {
        val saved = android.os.Build.VERSION.SDK_INT
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", sdk)
        try { block() } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", saved)
        }
    }
}
