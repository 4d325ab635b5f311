/*
 * Bridges native code and Android services: initializeClient and bgPermissionsRequestCallback are
 * JNI functions. handleActivityResult routes an activity result by request code to sign-in
 * completion, a native permission callback or the configuration dialog, and posts that work to
 * PermissionsManager.handler. initializeBackgroundService starts or stops the fitness, awareness
 * and sensor work according to the configured flags and granted permissions. deepLinkToSettings
 * opens this app's system settings page.
 */
package com.sytenia.background

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.sytenia.background.awareness.AwarenessDispatcher
import com.sytenia.background.configuration.ConfigurationUIFactory
import com.sytenia.background.fitness.FitnessJobDispatcher
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.background.sensor.SensorJobDispatcher

private const val TAG = "Client"

external fun initializeClient(context: Context): Int

// Dispatches activity results for sign-in, permission and configuration dialog requests.
fun handleActivityResult(requestCode: Int, data: Intent?) {
    // Without a handler nothing can be posted, so every result is dropped, including a sign-in
    // result.
    val handler = PermissionsManager.handler ?: return
    when (requestCode) {
        // finishSignIn gets the account, or null on failure. Only on failure does this branch post
        // the native callback itself.
        62383 -> {
            val signedInAccount = try {
                GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException::class.java)
            } catch (e: ApiException) {
                // The ApiException status code indicates the detailed failure reason. Please
                // refer to the GoogleSignInStatusCodes class reference for more information.
                Log.e(TAG, "Sign in failed: ${e.statusCode}.")
                null
            }
            PermissionsManager.finishSignIn(signedInAccount)
            if (signedInAccount == null)
                handler.post { bgPermissionsRequestCallback() }
        }
        // These codes share one outcome, so which permission was asked for is not passed on.
        62387, 62385, 62384, 62392, 62386 -> {
            // Callback to the native code to let it we finished requesting the permissions
            handler.post { bgPermissionsRequestCallback() }
        }
        // Here the request code and result data are forwarded, so the configuration UI can tell
        // its dialogs apart.
        62388, 62389, 62390, 62391 -> {
            handler.post { ConfigurationUIFactory.dialogResultCallback(requestCode, data) }
        }
        else -> {
        }
    }
}

private external fun bgPermissionsRequestCallback(): Int

// Initialize background services
fun initializeBackgroundService(context: Context) {
    Log.d(TAG, "initializeBackgroundService")
    val prefs = ClientPreferences(context)
    // The flag is cleared right after the reset, so game data is wiped only on the first run.
    if (prefs.firstLaunch) {
        Log.i(TAG, "First launch.")
        GameData(context).reset()
        prefs.firstLaunch = false
    }
    val defaults = Defaults(context)
    val serviceFlags = defaults.configuredServiceFlags
    val manager = PermissionsManager(context)
    // Each service below runs only when its flag is configured and all its permissions are
    // granted. Otherwise it is explicitly unscheduled or shut down, so a service that was removed
    // from the configuration, or whose permission was revoked, stops on the next call. For
    // example, with FITNESS configured but permission missing, unscheduleFitnessJob runs.
    val fitnessEnabled = manager.allPermissionsGrantedFor(Services.FITNESS)
    val fitnessJobDispatcher = FitnessJobDispatcher(context)
    if (serviceFlags.has(Services.FITNESS) && fitnessEnabled) {
        // Scheduling sets up the recurring job, and the trigger also runs it once now.
        fitnessJobDispatcher.scheduleFitnessJob()
        fitnessJobDispatcher.triggerFitnessJob()
    } else {
        fitnessJobDispatcher.unscheduleFitnessJob()
        Log.i(TAG, "Fitness disabled, skipping Fitness service")
    }
    val awareJobDispatcher = AwarenessDispatcher(context)
    val awarenessEnabled = manager.allPermissionsGrantedFor(Services.AWARENESS)
    if (serviceFlags.has(Services.AWARENESS) && awarenessEnabled) {
        awareJobDispatcher.startService()
    } else {
        awareJobDispatcher.shutdownService()
    }
    val sensorJobDispatcher = SensorJobDispatcher(context)
    val sensorEnabled = manager.allPermissionsGrantedFor(Services.SENSOR)
    if (serviceFlags.has(Services.SENSOR) && sensorEnabled) {
        sensorJobDispatcher.scheduleSensorJob()
        sensorJobDispatcher.triggerSensorJob()
    } else {
        sensorJobDispatcher.unscheduleSensorJob()
        Log.i(TAG, "Sensor disabled, skipping Sensor service")
    }
}

fun deepLinkToSettings(context: Context) {
    Log.d(TAG, "DeepLinkToSettings for Application Id " + context + " " + context.packageName)

    // Open the system app details settings screen for this package.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    // The "package:" URI tells the settings action which app's details page to show.
    intent.data = Uri.parse("package:" + context.packageName)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    // The explicit component targets the stock Settings app; where that activity is absent, the
    // generic action alone opens the app's details page.
    intent.component = ComponentName("com.android.settings","com.android.settings.applications.InstalledAppDetails")
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // With the component cleared, the system resolves the intent from its action and data
        // alone.
        intent.component = null
        context.startActivity(intent)
    }

    Log.d(TAG, "Called startActivity")
}
