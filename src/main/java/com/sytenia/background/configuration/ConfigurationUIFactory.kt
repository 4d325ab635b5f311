package com.sytenia.background.configuration

import android.app.Activity
import android.content.Intent
import com.sytenia.background.DialogResult
import com.sytenia.background.Permissions

/**
 * Starts the configuration screens for a result, one request code per screen. The results come
 * back through handleActivityResult to dialogResultCallback, which hands each to the callback
 * given for its code.
 */
object ConfigurationUIFactory {
    private const val INITIAL_DIALOG_REQUEST = 62388
    private const val DISABLE_DIALOG_REQUEST = 62389
    private const val FINAL_DIALOG_REQUEST = 62390
    private const val INSTRUCTION_DIALOG_REQUEST = 62391

    /**
     * One waiting callback per request code; starting the same screen again replaces it.
     */
    private val callbacks = mutableMapOf<Int, (DialogResult) -> Unit>()

    fun showInitialDialog(activity: Activity, title: String, message: String, callback: (DialogResult) -> Unit) {
        val intent = Intent(activity, InitialDialog::class.java)
        intent.putExtra("DIALOG_TITLE_EXTRA", title)
        intent.putExtra("DIALOG_MESSAGE_EXTRA", message)
        start(activity, intent, INITIAL_DIALOG_REQUEST, callback)
    }

    fun showDisableDialog(activity: Activity, title: String, message: String, callback: (DialogResult) -> Unit) {
        val intent = Intent(activity, DisableDialog::class.java)
        intent.putExtra("DIALOG_TITLE_EXTRA", title)
        intent.putExtra("DIALOG_MESSAGE_EXTRA", message)
        start(activity, intent, DISABLE_DIALOG_REQUEST, callback)
    }

    fun showFinalDialog(activity: Activity, success: Boolean, callback: (DialogResult) -> Unit) {
        val intent = Intent(activity, FinalDialog::class.java)
        intent.putExtra("SUCCESS_EXTRA", success)
        start(activity, intent, FINAL_DIALOG_REQUEST, callback)
    }

    fun showInstructionDialog(activity: Activity, permission: Permissions, callback: (DialogResult) -> Unit) {
        val intent = Intent(activity, InstructionDialog::class.java)
        intent.putExtra("PERMISSION_EXTRA", permission.value)
        start(activity, intent, INSTRUCTION_DIALOG_REQUEST, callback)
    }

    private fun start(activity: Activity, intent: Intent, requestCode: Int, callback: (DialogResult) -> Unit) {
        callbacks[requestCode] = callback
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * A null result intent counts as CANCELED. Each callback is called at most once.
     */
    fun dialogResultCallback(requestCode: Int, data: Intent?) {
        val result = if (data == null) {
            DialogResult.CANCELED
        } else {
            DialogResult.from(data.getLongExtra("DIALOG_RESULT_EXTRA", DialogResult.CANCELED.value))
        }
        callbacks.remove(requestCode)?.invoke(result)
    }
}
