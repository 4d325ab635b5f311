/*
 * Shows an opening confirmation dialog with a caller-supplied title and message, followed by a
 * sentence built from two string resources. Confirm reports RESULT_OK with DialogResult.OK under
 * DIALOG_RESULT_EXTRA, while cancel and back report RESULT_CANCELED with DialogResult.CANCELED.
 */
package com.sytenia.background.configuration

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.sytenia.background.DialogResult
import com.sytenia.background.R
import com.sytenia.background.databinding.ActivityInitialDialogBinding

internal class InitialDialog : AppCompatActivity() {


    private lateinit var binding: ActivityInitialDialogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityInitialDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.initialConfirm.setOnClickListener { view -> onClickConfirm(view) }
        binding.initialCancel.setOnClickListener { view -> onClickCancel(view) }

        // Outside touches do not close the window, so it exits only through paths that set a
        // result.
        this.setFinishOnTouchOutside(false)

        updateInterface()
    }

    private fun onClickConfirm(view: View) {
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.OK.value)
        this.setResult(RESULT_OK, returnIntent)

        close()
    }

    private fun onClickCancel(view: View) {
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.CANCELED.value)
        this.setResult(RESULT_CANCELED, returnIntent)

        close()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.CANCELED.value)
        this.setResult(RESULT_CANCELED, returnIntent)

        super.onBackPressed()
    }

    /**
     * Finishes first, then overrides the pending transition so this window leaves with anim_out
     * and the next one appears with none. Back skips this and uses the default animation.
     */
    private fun close() {
        this.finish()
        this.overridePendingTransition(R.anim.anim_out, R.anim.none)
    }

    private fun updateInterface() {
        val turnItOn = getString(R.string.turn_it_on)
        val plsEnable = getString(R.string.please_enable)
        // please_enable is a format pattern that receives the turn_it_on text as its argument.
        val enableText = String.format(plsEnable, turnItOn)

        binding.initialHeader.text = intent.getStringExtra("DIALOG_TITLE_EXTRA").orEmpty()
        // A blank line separates the caller's message, which is empty if the extra is absent, from
        // the built sentence.
        binding.initialMessage.text = intent.getStringExtra("DIALOG_MESSAGE_EXTRA").orEmpty() + "\n\n" + enableText
    }
}
