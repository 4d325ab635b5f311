/*
 * Shows a confirmation dialog whose title and message come from the launching intent, and reports
 * the user's choice back to the caller. Confirm returns RESULT_OK, while cancel and the back
 * button return RESULT_CANCELED, each with the matching DialogResult value under
 * DIALOG_RESULT_EXTRA.
 */
package com.sytenia.background.configuration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.sytenia.background.DialogResult
import com.sytenia.background.R
import com.sytenia.background.databinding.ActivityDisableDialogBinding

internal class DisableDialog : AppCompatActivity() {

    private lateinit var binding: ActivityDisableDialogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityDisableDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.disableConfirm.setOnClickListener { view -> onClickConfirm(view) }
        binding.disableCancel.setOnClickListener { view -> onClickCancel(view) }

        // Touches outside the window do not dismiss it, so the dialog ends only through the
        // buttons or back, each of which sets a result.
        this.setFinishOnTouchOutside(false)

        updateInterface()
    }

    private fun onClickConfirm(view: View) {
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.OK.value)

        this.setResult(Activity.RESULT_OK, returnIntent)

        close()
    }

    private fun onClickCancel(view: View) {
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.CANCELED.value)

        this.setResult(Activity.RESULT_CANCELED, returnIntent)

        close()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back returns the same result as cancel but finishes through the default path, without
        // the exit animation that close applies.
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.CANCELED.value)

        this.setResult(Activity.RESULT_CANCELED, returnIntent)

        super.onBackPressed()
    }

    private fun close() {
        this.finish()
        // Runs after finish so that this window leaves with anim_out and the one revealed beneath
        // appears with no animation.
        this.overridePendingTransition(R.anim.anim_out, R.anim.none)
    }

    private fun updateInterface() {
        binding.disableHeader.text = intent.getStringExtra("DIALOG_TITLE_EXTRA").orEmpty()
        binding.disableMessage.text = intent.getStringExtra("DIALOG_MESSAGE_EXTRA").orEmpty()
    }
}
