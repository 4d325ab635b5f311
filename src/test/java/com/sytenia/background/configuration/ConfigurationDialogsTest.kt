/*
 * Drives each ConfigurationUIFactory screen through an activity launch: the factory starts an
 * activity for result from a host activity, and the test builds that activity from the recorded
 * intent, checks its views and closes it with a button or Back. Each close must finish the
 * activity with a result code and a DIALOG_RESULT_EXTRA long matching the expected DialogResult.
 * The last test passes those results back through handleActivityResult to check that each request
 * code reaches its factory callback once, and that a null result intent arrives as CANCELED.
 */
package com.sytenia.background.configuration

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.sytenia.background.DialogResult
import com.sytenia.background.Permissions
import com.sytenia.background.R
import com.sytenia.background.handleActivityResult
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.bgcore.util.ContentProviderPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigurationDialogsTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Collects what factory callbacks receive; only the last test fills it, since the others never
     * pass results back through handleActivityResult.
     */
    private val results = mutableListOf<DialogResult>()

    // Starts a screen through the factory and launches the started intent as Android would.
    private fun open(start: (Activity, (DialogResult) -> Unit) -> Unit): Pair<Int, Activity> {
        start(host) { results.add(it) }
        // Robolectric records the intent instead of starting it, so the intent and its request
        // code are taken from the host's shadow.
        val started = shadowOf(host).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(started.intent.component!!.className) as Class<Activity>
        return started.requestCode to Robolectric.buildActivity(cls, started.intent).setup().get()
    }

    private fun assertExit(dialog: Activity, expected: DialogResult, exit: (Activity) -> Unit) {
        exit(dialog)
        val shadow = shadowOf(dialog)
        assertTrue(dialog.isFinishing)
        // Only OK maps to RESULT_OK; any other DialogResult is expected with RESULT_CANCELED.
        val code = if (expected == DialogResult.OK) Activity.RESULT_OK else Activity.RESULT_CANCELED
        assertEquals(code, shadow.resultCode)
        // The extra carries DialogResult.value as a long; the -1 default is read only when the
        // extra is absent.
        assertEquals(expected.value, shadow.resultIntent.getLongExtra("DIALOG_RESULT_EXTRA", -1))
    }

    /**
     * onBackPressed is deprecated on newer APIs but still simulates Back here.
     */
    @Suppress("DEPRECATION")
    private val back: (Activity) -> Unit = { it.onBackPressed() }

    private fun click(id: Int): (Activity) -> Unit = { it.findViewById<TextView>(id).performClick() }

    private fun text(dialog: Activity, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    /**
     * Shared by the initial and disable dialogs: one instance is confirmed and checked for its
     * texts, then each cancel exit, button and Back, gets a fresh instance, since the first one is
     * already finishing.
     */
    private fun checkConfirmDialog(
        show: (Activity, String, String, (DialogResult) -> Unit) -> Unit,
        header: Int, message: Int, confirm: Int, cancel: Int, prompt: String
    ) {
        val dialog = open { a, cb -> show(a, "Title", "Message", cb) }.second
        assertEquals("Title", text(dialog, header))
        // prompt is the suffix the dialog appends to the given message; it is empty for the
        // disable dialog.
        assertEquals("Message$prompt", text(dialog, message))
        assertExit(dialog, DialogResult.OK, click(confirm))
        for (exit in listOf(click(cancel), back)) {
            assertExit(open { a, cb -> show(a, "T", "M", cb) }.second, DialogResult.CANCELED, exit)
        }
    }

    @Test
    fun initialAndDisableDialogsShowTextsAndReturnConfirmOrCancel() {
        // The initial dialog's suffix is two line breaks followed by please_enable formatted with
        // turn_it_on.
        val enable = host.getString(R.string.please_enable, host.getString(R.string.turn_it_on))
        checkConfirmDialog(ConfigurationUIFactory::showInitialDialog, R.id.initialHeader,
            R.id.initialMessage, R.id.initialConfirm, R.id.initialCancel, "\n\n$enable")
        checkConfirmDialog(ConfigurationUIFactory::showDisableDialog, R.id.disableHeader,
            R.id.disableMessage, R.id.disableConfirm, R.id.disableCancel, "")
    }

    @Test
    fun finalDialogShowsOutcomeWithProductNameAndAlwaysReturnsOk() {
        // The product name is stored under the package name plus .bgcore, and it fills the failure
        // message below.
        ContentProviderPreferences(host, "${host.packageName}.bgcore").putValue("productName", "Prod X")
        val ok = open { a, cb -> ConfigurationUIFactory.showFinalDialog(a, true, cb) }.second
        assertEquals(host.getString(R.string.adventure_sync_enabled), text(ok, R.id.finalHeader))
        assertEquals(host.getString(R.string.congratulations), text(ok, R.id.finalMessage))
        assertExit(ok, DialogResult.OK, click(R.id.finalClose))

        val failed = open { a, cb -> ConfigurationUIFactory.showFinalDialog(a, false, cb) }.second
        assertEquals(host.getString(R.string.adventure_sync_disabled), text(failed, R.id.finalHeader))
        assertEquals(host.getString(R.string.try_again_later, "Prod X"), text(failed, R.id.finalMessage))
        // The final dialog returns OK even when closed with Back.
        assertExit(failed, DialogResult.OK, back)
    }

    @Test
    fun instructionDialogListsStepsAsDisabledRowsAndReturnsOk() {
        val dialog = open { a, cb ->
            ConfigurationUIFactory.showInstructionDialog(a, Permissions.BACKGROUND_LOCATION, cb)
        }.second
        val list = dialog.findViewById<ListView>(R.id.instructionList)
        val steps = listOf(
            R.drawable.instruction_permissions to R.string.instruction_open_permissions,
            R.drawable.instruction_location to R.string.instruction_open_location,
            R.drawable.instruction_allow_all_the_time to R.string.instruction_allow_all_the_time
        )
        assertEquals(steps.size, list.adapter.count)
        // Each row is built by the adapter and compared, in order, with the expected text and
        // drawable resource.
        steps.forEachIndexed { i, (image, text) ->
            val row = list.adapter.getView(i, null, list)
            assertEquals(host.getString(text), row.findViewById<TextView>(R.id.instructionItemDescription).text.toString())
            val icon = row.findViewById<ImageView>(R.id.instructionItemIcon)
            assertEquals(image, shadowOf(icon.drawable).createdFromResId)
            // Rows are disabled, so the steps are shown but cannot be selected.
            assertFalse(list.adapter.isEnabled(i))
        }
        assertExit(dialog, DialogResult.OK, click(R.id.instructionClose))
        // The ACTIVITY variant is only checked for its Back exit.
        assertExit(open { a, cb ->
            ConfigurationUIFactory.showInstructionDialog(a, Permissions.ACTIVITY, cb)
        }.second, DialogResult.OK, back)
    }

    @Test
    fun resultsReachTheFactoryCallbackOnceThroughHandleActivityResult() {
        // PermissionsManager is given a main-looper handler; the callbacks only run once that
        // looper is idled below.
        PermissionsManager.handler = Handler(Looper.getMainLooper())
        val (code, dialog) = open { a, cb -> ConfigurationUIFactory.showInitialDialog(a, "T", "M", cb) }
        click(R.id.initialConfirm)(dialog)
        handleActivityResult(code, shadowOf(dialog).resultIntent)
        // A second delivery for the same request code must not reach the callback again.
        handleActivityResult(code, shadowOf(dialog).resultIntent)
        val finalCode = open { a, cb -> ConfigurationUIFactory.showFinalDialog(a, true, cb) }.first
        // A null result intent for the final dialog's request is expected to arrive as CANCELED.
        handleActivityResult(finalCode, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one OK from the confirmed initial dialog and one CANCELED from the null result.
        assertEquals(listOf(DialogResult.OK, DialogResult.CANCELED), results)
    }
}
