/*
 * Works out, checks and requests the Android runtime permissions and Google Fit sign-in that each
 * background service needs, with the rules varying by API level. permissionsRequired turns one
 * Services bit into a mask of Permissions bits, and permissionStatus turns one Permissions bit
 * into a PermissionStatus. allPermissionsGrantedFor chains the two. requestPermission opens the
 * system dialogs on the context, which must then be an Activity. A fitness request first runs
 * signIn on the IO dispatcher, and signIn parks its continuation in a shared companion list until
 * finishSignIn delivers the account.
 */
package com.sytenia.background.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.sytenia.background.FitnessSettings
import com.sytenia.background.PermissionStatus
import com.sytenia.background.Permissions
import com.sytenia.background.Services
import com.sytenia.bgcore.util.LongFlags
import com.sytenia.bgcore.util.multipleBitsSet
import com.sytenia.bgcore.util.or
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Above API 29 fine and coarse location are requested together; at 29 and below only fine location
 * is listed.
 */
private val REQUIRED_LOCATION_PERMISSIONS = if (Build.VERSION.SDK_INT > 29) arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

private val REQUIRED_COARSE_LOCATION_PERMISSION = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

private val REQUIRED_PRECISE_LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * At API 29 fine location is listed alongside background. Below 29 the array is empty, so all() in
 * backgroundLocationPermissionStatus is true and reports GRANTED_ALWAYS.
 */
private val REQUIRED_BACKGROUND_LOCATION_PERMISSIONS: Array<String> = when {
  Build.VERSION.SDK_INT > 29 -> arrayOf(
    Manifest.permission.ACCESS_BACKGROUND_LOCATION
  )
  Build.VERSION.SDK_INT == 29 -> arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_BACKGROUND_LOCATION
  )
  else -> emptyArray()
}

/**
 * Below API 29 the array is empty, so activityPermissionStatus reports GRANTED_ALWAYS without any
 * check.
 */
private val REQUIRED_ACTIVITY_PERMISSIONS: Array<String> = when {
  Build.VERSION.SDK_INT >= 29 -> arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
  else -> emptyArray()
}

class PermissionsManager(val context: Context) : CoroutineScope {
  private val TAG = "PermissionsManager"

  companion object {
    /**
     * Every construction on a thread with a Looper replaces this Handler. Construction on a thread
     * without one leaves the previous value.
     */
    var handler: Handler? = null

    /**
     * Coroutines suspended in signIn waiting for a sign-in result. The list is shared by all
     * instances and guarded by its own monitor.
     */
    private val signInContinuations = mutableListOf<Continuation<GoogleSignInAccount?>>()

    /**
     * Resumes every waiter with the same account, or null on failure, then empties the list so the
     * next signIn starts a fresh sign-in activity. Until this is called, those coroutines stay
     * suspended.
     */
    fun finishSignIn(account: GoogleSignInAccount?) = synchronized(signInContinuations) {
      signInContinuations.forEach { it.resume(account) }
      signInContinuations.clear()
    }
  }

  private val gso = GoogleSignInOptions.DEFAULT_SIGN_IN
  private val googleSignInClient = GoogleSignIn.getClient(context, gso)

  init {
    val looper = Looper.myLooper()
    if (looper != null) {
      handler = Handler(looper)
    }
  }

  /**
   * Dispatchers.IO carries no Job, so coroutines launched here have no parent that can cancel
   * them.
   */
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.IO


  /**
   * Expands the service's permission mask into single Permissions and is true only if every one
   * passes. For example, SENSOR on API 30 needs BACKGROUND_LOCATION and ACTIVITY both
   * GRANTED_ALWAYS. An UNSET or multi-bit service throws from permissionsRequired.
   */
  fun allPermissionsGrantedFor(service: Services) = permissionsRequired(service.value)
    .let { LongFlags<Permissions>(it) }
    .let { flags -> Permissions.values().filter { flags.has(it) } }
    .map { permissionGrantedFor(it, PermissionStatus.from(permissionStatus(it.value))) }
    .all { it }

  /**
   * LOCATION passes only on exactly GRANTED_IN_USE, which is the only granted value
   * locationPermissionStatus returns. All other permissions need GRANTED_ALWAYS.
   */
  private fun permissionGrantedFor(permission: Permissions, status: PermissionStatus) = when (permission) {
    Permissions.LOCATION -> PermissionStatus.GRANTED_IN_USE
    else -> PermissionStatus.GRANTED_ALWAYS
  }.let { status == it }

  fun availableServices(): Long {
    Log.d(TAG, "Calling availableServices")
    // Without Play services, only the two services that need no Google sign-in or Google APIs are
    // offered.
    return if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
      Log.d(TAG, "Google play services available, returning FITNESS | AWARENESS | PERSISTENT_LOCATION | BREADCRUMB | SENSOR")
      or(Services.FITNESS, Services.AWARENESS).or(Services.PERSISTENT_LOCATION).or(Services.BREADCRUMB).or(Services.SENSOR)
    } else {
      Log.d(TAG, "Google play services not available, returning BREADCRUMB | SENSOR")
      or(Services.BREADCRUMB, Services.SENSOR)
    }.value
  }

  /**
   * Exactly one service bit is accepted; zero or several bits throw. For example, BREADCRUMB on
   * API 29 yields only BACKGROUND_LOCATION, because on that level the background array already
   * includes fine location.
   */
  fun permissionsRequired(service: Long): Long = when {
    service == Services.UNSET.value -> throw IllegalArgumentException("permissionsRequired only handles one service.")
    multipleBitsSet(service) -> throw IllegalArgumentException("permissionsRequired only handles one service.")
    else -> when (Services.from(service)) {
      Services.FITNESS -> when {
          Build.VERSION.SDK_INT in 0..28 -> or(Permissions.FITNESS, Permissions.LOCATION)
          // LOCATION is left out at API 29 for the same reason: the background request there
          // covers fine location.
          Build.VERSION.SDK_INT == 29 -> or(Permissions.FITNESS, Permissions.BACKGROUND_LOCATION).or(Permissions.ACTIVITY)
          Build.VERSION.SDK_INT == 30 -> or(Permissions.LOCATION, Permissions.FITNESS).or(Permissions.BACKGROUND_LOCATION).or(Permissions.ACTIVITY)
          else -> or(Permissions.LOCATION, Permissions.FITNESS).or(Permissions.BACKGROUND_LOCATION).or(Permissions.ACTIVITY).or(
            Permissions.PRECISE_LOCATION
          )
        }
      Services.AWARENESS, Services.PERSISTENT_LOCATION -> when {
          Build.VERSION.SDK_INT in 0..28 -> Permissions.LOCATION
          Build.VERSION.SDK_INT == 29 -> or(Permissions.BACKGROUND_LOCATION, Permissions.ACTIVITY)
          Build.VERSION.SDK_INT == 30 -> or(Permissions.LOCATION, Permissions.BACKGROUND_LOCATION).or(Permissions.ACTIVITY)
          else -> or(Permissions.LOCATION, Permissions.BACKGROUND_LOCATION).or(Permissions.ACTIVITY).or(Permissions.PRECISE_LOCATION)
        }
      Services.SENSOR -> when {
        Build.VERSION.SDK_INT in 0..28 -> Permissions.LOCATION
        Build.VERSION.SDK_INT in 29..30 -> or(Permissions.BACKGROUND_LOCATION, Permissions.ACTIVITY)
        else -> or(Permissions.LOCATION, Permissions.BACKGROUND_LOCATION).or(Permissions.PRECISE_LOCATION).or(Permissions.ACTIVITY)
      }
      Services.BREADCRUMB -> when {
        Build.VERSION.SDK_INT in 0..28 -> Permissions.LOCATION
        Build.VERSION.SDK_INT == 29 -> Permissions.BACKGROUND_LOCATION
        Build.VERSION.SDK_INT == 30 -> or(Permissions.LOCATION, Permissions.BACKGROUND_LOCATION)
        else -> or(Permissions.LOCATION, Permissions.BACKGROUND_LOCATION).or(Permissions.PRECISE_LOCATION)
      }
      // Kept so the when stays exhaustive; UNSET is already rejected above.
      Services.UNSET -> Permissions.UNSET
    }
  }.value.also { Log.d(TAG, "permissionsRequired for $service: $it") }


  /**
   * Uses the same single-bit rule as permissionsRequired and dispatches to one check per
   * permission.
   */
  fun permissionStatus(permission: Long) = when {
    permission == Permissions.UNSET.value -> throw IllegalArgumentException("permissionsRequired only handles one service.")
    multipleBitsSet(permission) -> throw IllegalArgumentException("permissionsRequired only handles one service.")
    else -> when (Permissions.from(permission)) {
      Permissions.LOCATION -> locationPermissionStatus()
      Permissions.BACKGROUND_LOCATION -> backgroundLocationPermissionStatus()
      Permissions.PRECISE_LOCATION -> preciseLocationPermissionStatus()
      Permissions.FITNESS -> fitnessPermissionStatus()
      Permissions.ACTIVITY -> activityPermissionStatus()
      Permissions.UNSET -> PermissionStatus.UNKNOWN
    }
  }.value.also { Log.d(TAG, "permissionStatus ${Permissions.from(permission)} status: ${PermissionStatus.from(it)}") }

  private fun backgroundLocationPermissionStatus() = when {
    REQUIRED_BACKGROUND_LOCATION_PERMISSIONS.all { PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
      context,
      it
    ) } -> PermissionStatus.GRANTED_ALWAYS
    else -> PermissionStatus.DENIED
  }

  private fun preciseLocationPermissionStatus() = when {
    REQUIRED_PRECISE_LOCATION_PERMISSIONS.all { PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
      context,
      it
    ) } -> PermissionStatus.GRANTED_ALWAYS
    else -> PermissionStatus.DENIED
  }


  /**
   * Never returns GRANTED_ALWAYS. Above API 29, coarse alone is enough: on API 31 with only coarse
   * granted the result is GRANTED_IN_USE. If coarse is denied there, the all() below also needs
   * coarse, so it yields DENIED.
   */
  private fun locationPermissionStatus(): PermissionStatus {
    if (Build.VERSION.SDK_INT > 29) {
      // Above API 29 a granted coarse permission is enough
      if (REQUIRED_COARSE_LOCATION_PERMISSION.any { PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, it) }) {
        return PermissionStatus.GRANTED_IN_USE
      }
    }
    return when {
      REQUIRED_LOCATION_PERMISSIONS.all { PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, it) } -> PermissionStatus.GRANTED_IN_USE
      else -> PermissionStatus.DENIED
    }
  }

  /**
   * Checks the last signed-in account, which may be null, against the shared fitness options.
   */
  private fun fitnessPermissionStatus() = if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(context), FitnessSettings.fitnessOptions)) {
    PermissionStatus.DENIED
  } else {
    PermissionStatus.GRANTED_ALWAYS
  }


  private fun activityPermissionStatus() = when {
    REQUIRED_ACTIVITY_PERMISSIONS.all { PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
      context,
      it
    ) } -> PermissionStatus.GRANTED_ALWAYS
    else -> PermissionStatus.DENIED
  }

  /**
   * The cast is deferred, so a non-Activity context only fails on the first requestPermission or
   * signIn that needs it; the status checks never touch it.
   */
  private val activity: Activity by lazy {
    context as? Activity ?: throw IllegalStateException("context could not be cast as Activity.")
  }

  /**
   * Each permission uses its own request code, so the Activity's result callbacks can tell the
   * replies apart. The fitness branch returns before sign-in finishes.
   */
  fun requestPermission(permission: Long) {
    when {
      permission == Permissions.UNSET.value -> throw IllegalArgumentException("permissionsRequired only handles one service.")
      multipleBitsSet(permission) -> throw IllegalArgumentException("permissionsRequired only handles one service.")
      else -> when (Permissions.from(permission)) {
        Permissions.LOCATION -> {
          Log.i(TAG, "Requesting LOCATION permissions")
          ActivityCompat.requestPermissions(activity, REQUIRED_LOCATION_PERMISSIONS, 62384)
        }
        Permissions.BACKGROUND_LOCATION -> {
          Log.i(TAG, "Requesting BACKGROUND_LOCATION permissions")
          ActivityCompat.requestPermissions(activity, REQUIRED_BACKGROUND_LOCATION_PERMISSIONS, 62387)
        }
        Permissions.PRECISE_LOCATION -> {
          Log.i(TAG, "Requesting Precise Location permissions")
          ActivityCompat.requestPermissions(activity, REQUIRED_PRECISE_LOCATION_PERMISSIONS, 62392)
        }
        // If sign-in yields no account, the request is dropped after logging.
        Permissions.FITNESS -> launch {
          val account = signIn() ?: run {
            Log.e(TAG, "Failed to sign in.")
            return@launch
          }
          Log.i(TAG, "Requesting FITNESS permissions")
          GoogleSignIn.requestPermissions(
            activity,
            62385,
            account,
            FitnessSettings.fitnessOptions
          )
        }
        Permissions.ACTIVITY -> {
          Log.i(TAG, "Requesting ACTIVITY permissions")
          ActivityCompat.requestPermissions(activity, REQUIRED_ACTIVITY_PERMISSIONS, 62386)
        }
        // Kept so the when stays exhaustive; UNSET already throws above.
        Permissions.UNSET -> return
      }
    }
  }


  /**
   * An existing account resumes the caller at once. Otherwise only the first waiter starts the
   * sign-in activity, and later callers share its result through finishSignIn.
   */
  private suspend fun signIn(): GoogleSignInAccount? = suspendCoroutine {
    // Check for existing Google Sign In account, if the user is already signed in
    // the GoogleSignInAccount will be non-null.
    val account = GoogleSignIn.getLastSignedInAccount(context)
    if (account != null) {
      it.resume(account)
      return@suspendCoroutine
    }
    synchronized(signInContinuations) {
      signInContinuations.add(it)
      if (signInContinuations.size > 1) {
        // There's already a signin in flight, the current continuation will be notified when
        // the original completes.
        return@suspendCoroutine
      }
    }
    // Runs outside the lock, and only for the caller whose continuation made the list size one.
    activity.startActivityForResult(googleSignInClient.signInIntent, 62383)
  }
}
