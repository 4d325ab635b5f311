/*
 * Drives PowUnityPlayerActivity through Robolectric and checks what reaches the stubs' static
 * recorders: messages sent to Unity, results handed to SignInManager, the menu start and live
 * players. It also checks the MediaStore rows, chooser intents, broadcasts and started services
 * the shadows capture. setUp installs a synchronous WorkManager and empties the shared lists
 * before each test, because those lists are static and would otherwise carry entries between
 * tests.
 */
package com.sytenia.pow

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.MessageForwardingService
import com.sytenia.background.ClientPreferences
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.platform.authgooglesignin.SignInManager
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import uk.lgl.MainActivity

@RunWith(RobolectricTestRunner::class)
class PowUnityPlayerActivityTest {
  /**
   * A getter rather than a stored value, so each use yields a fresh controller and a new activity.
   */
  private val build get() = Robolectric.buildActivity(PowUnityPlayerActivity::class.java)

  @Before
  fun setUp() {
    // work-testing is not served here: WorkManager is set up as its test helper does, synchronously.
    val config = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    // setDelegate replaces the instance WorkManager hands out, and with synchronous executors any
    // work enqueued runs inside the call that enqueues it.
    WorkManagerImpl.setDelegate(WorkManagerImpl(RuntimeEnvironment.getApplication(), config, WorkManagerTaskExecutor(SynchronousExecutor()), true))
    UnityPlayer.sentMessages.clear()
    UnityPlayer.livePlayers.clear()
    SignInManager.handledResults.clear()
  }

  /**
   * Message.toString joins object, method and message as "object.method(message)", so expectations
   * are plain strings such as "Camera.OnResult(-1)".
   */
  private fun sent() = UnityPlayer.sentMessages.map { it.toString() }

  @Test
  fun launchKeepsOnePlayerStartsMenuAndResumeStartsServices() {
    val controller = build
    val field = UnityPlayerActivity::class.java.getDeclaredField("mUnityPlayer")
    field.isAccessible = true
    // The field is protected on the Java stub, so it is set by reflection, before create, so that
    // onCreate finds an earlier player.
    field.set(controller.get(), UnityPlayer(controller.get()))
    val activity = controller.create().get()
    assertEquals(listOf(field.get(activity)), UnityPlayer.livePlayers)
    assertTrue(activity in MainActivity.startedFrom)

    // firstLaunch stays true through create; only start and resume clear it.
    assertTrue(ClientPreferences(activity).firstLaunch)
    controller.start().resume()
    assertFalse(ClientPreferences(activity).firstLaunch)
  }

  @Test
  fun resultsReachUnitySignInAndClient() {
    val activity = build.setup().get()
    val handler = mock(Handler::class.java)
    // A mock handler records posts without running them, so the test can count them.
    PermissionsManager.handler = handler
    activity.registerActivityCallback(5, "Camera", "OnResult")
    // Request code 5 was registered to Camera.OnResult, so RESULT_OK, which is -1, arrives as
    // "Camera.OnResult(-1)".
    activity.onActivityResult(5, Activity.RESULT_OK, null)
    // Code 62387 has no registered callback and sends nothing to Unity, yet it still reaches
    // SignInManager alongside code 5.
    activity.onActivityResult(62387, 3, null)
    assertEquals(listOf(5, 62387), SignInManager.handledResults.map { it.requestCode })
    // A permission result is sent to Unity with its request code as the message, here 62386.
    activity.onRequestPermissionsResult(62386, arrayOf(), intArrayOf())
    verify(handler, times(2)).post(any())
    assertEquals(
      listOf("Camera.OnResult(-1)", "AndroidPermissionService.OnPermissionDialogResponse(62386)"),
      sent()
    )
  }

  @Test
  fun savesImageThroughMediaStore() {
    val activity = build.setup().get()
    val media = mock(ContentProvider::class.java)
    ShadowContentResolver.registerProviderInternal("media", media)
    // On this first save, the mocked provider's insert returns Mockito's default null, so the save
    // reports "error" and writes nothing.
    activity.saveImageWithMediaStore(activity, "Shots", "a.jpg", byteArrayOf(1, 2), "Gallery", "Saved")

    val uri = Uri.parse("content://media/external/images/media/9")
    // The insert is stubbed only after the failed save. The output stream registered for the URI
    // then captures the bytes the second save writes.
    `when`(media.insert(any(), any())).thenReturn(uri)
    val image = ByteArrayOutputStream()
    shadowOf(activity.contentResolver).registerOutputStream(uri, image)
    activity.saveImageWithMediaStore(activity, "Shots", "a.jpg", byteArrayOf(1, 2), "Gallery", "Saved")
    assertEquals(listOf("Gallery.Saved(error)", "Gallery.Saved(Shots/a.jpg)"), sent())
    assertArrayEquals(byteArrayOf(1, 2), image.toByteArray())
    val values = shadowOf(activity.contentResolver).insertStatements.last().contentValues
    // The folder argument lands under Pictures, while the success message carries folder and file
    // name, "Shots/a.jpg".
    assertEquals("Pictures/Shots", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
  }

  @Test
  fun sharesFilesThroughFileProviderAndUpdatesGallery() {
    val activity = build.setup().get()
    val external = File(activity.getExternalFilesDir(null), "b.jpg").apply { writeText("external") }
    val internal = File(activity.filesDir, "c.jpg").apply { writeText("internal") }
    // A single path yields ACTION_SEND and two paths yield ACTION_SEND_MULTIPLE. Each is carried
    // in EXTRA_INTENT of the intent started for result with the given request code.
    activity.shareImageFiles(3, arrayOf(File(activity.cacheDir, "a.jpg").path))
    activity.shareImageFiles(4, arrayOf(external.path, internal.path))
    // Each file's URI path starts with a segment for its directory: cache for cacheDir,
    // external_files for getExternalFilesDir and files for filesDir.
    val root = "content://com.sytenia.marvelworldofheroes.fileprovider"
    // Robolectric hands back the latest start first.
    val many = shadowOf(activity).nextStartedActivityForResult
    val multiple = many.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    val one = shadowOf(activity).nextStartedActivityForResult
    val send = one.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(3 to 4, one.requestCode to many.requestCode)
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("$root/cache/a.jpg", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.action)
    val uris = multiple.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals(listOf("$root/external_files/b.jpg", "$root/files/c.jpg"), uris.map { it.toString() })
    // Reading each URI back through the content resolver shows that it resolves to the file
    // written above.
    assertEquals(
      listOf("external", "internal"),
      uris.map { activity.contentResolver.openInputStream(it)!!.reader().use { r -> r.readText() } }
    )

    activity.updateGallery("/sdcard/a.jpg")
    val scan = shadowOf(activity).broadcastIntents.last()
    // The path becomes a file: URI in a media-scanner broadcast.
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE to "file:///sdcard/a.jpg", scan.action to scan.dataString)
  }

  @Test
  fun forwardsPushIntentsOnly() {
    val controller = build.setup()
    val activity = controller.get()
    // Services started during setup are dropped, so only what newIntent starts is seen.
    shadowOf(activity).clearStartedServices()
    controller.newIntent(Intent())
    // An intent without google.message_id is not forwarded.
    assertNull(shadowOf(activity).nextStartedService)
    controller.newIntent(Intent().putExtra("google.message_id", "m1").putExtra("k", "v"))
    val forwarded = shadowOf(activity).nextStartedService
    assertEquals(ComponentName(activity, MessageForwardingService::class.java), forwarded.component)
    assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.action)
    // A push intent goes to MessageForwardingService with the RECEIVE action, and its other extras
    // are kept.
    assertEquals("v", forwarded.getStringExtra("k"))
  }
}
