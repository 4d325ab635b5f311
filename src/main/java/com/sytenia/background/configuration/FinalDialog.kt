/*
 * Shows a final status dialog whose header and message depend on the SUCCESS_EXTRA boolean in the
 * launching intent. Both the close button and back finish it with RESULT_OK and DialogResult.OK
 * under DIALOG_RESULT_EXTRA, so the caller learns only that it was dismissed.
 */
package com.sytenia.background.configuration

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.sytenia.background.DialogResult
import com.sytenia.background.R
import com.sytenia.background.databinding.ActivityFinalDialogBinding

class FinalDialog : AppCompatActivity() {
    private lateinit var binding: ActivityFinalDialogBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFinalDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.finalClose.setOnClickListener { view -> onClickClose(view) }
        // Outside touches are ignored, so the dialog ends only through close or back.
        this.setFinishOnTouchOutside(false)
        updateInterface()
    }
    private fun onClickClose(view: View) {
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.OK.value)
        this.setResult(RESULT_OK, returnIntent)
        this.finish()
        this.overridePendingTransition(R.anim.anim_out, R.anim.none)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.OK.value)
        this.setResult(RESULT_OK, returnIntent)
        super.onBackPressed()
    }

    private val constants = Constants(this)

    private fun updateInterface() {
        // A missing extra reads as false, so the failure texts are shown by default.
        val success = this.intent.getBooleanExtra("SUCCESS_EXTRA", false)
        if (!success) {
            binding.finalHeader.text = getString(R.string.adventure_sync_disabled)
            val message = getString(R.string.try_again_later)
            // The try_again_later string serves as a format pattern, filled with
            // constants.productName.
            binding.finalMessage.text = String.format(message, constants.productName)
        } else {
            binding.finalHeader.text = getString(R.string.adventure_sync_enabled)
            binding.finalMessage.text = getString(R.string.congratulations)
        }
    }
}
