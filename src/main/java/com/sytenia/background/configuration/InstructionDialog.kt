/*
 * Lists the setup steps for one permission and returns to ConfigurationUIFactory through
 * setResult. The close button and the back key both put DialogResult.OK's value under
 * "DIALOG_RESULT_EXTRA", which dialogResultCallback reads. The steps come from an
 * InstructionAdapter built with the permission decoded from the launching intent.
 */
package com.sytenia.background.configuration

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.sytenia.background.DialogResult
import com.sytenia.background.Permissions
import com.sytenia.background.R
import com.sytenia.background.databinding.ActivityInstructionDialogBinding

/**
 * Lists the steps for the permission in "PERMISSION_EXTRA". It has no cancel path, so both exits
 * report OK.
 */
internal class InstructionDialog : AppCompatActivity() {
    private lateinit var binding: ActivityInstructionDialogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInstructionDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.instructionClose.setOnClickListener { view -> onClickClose(view) }
        // Touching outside the window does not close it, so it ends only through the close button
        // or back.
        this.setFinishOnTouchOutside(false)
        updateInterface()
    }

    private fun onClickClose(view: View) {
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.OK.value)
        // The result is set before finish so it is delivered; overridePendingTransition afterwards
        // plays the exit animation.
        this.setResult(RESULT_OK, returnIntent)
        this.finish()
        this.overridePendingTransition(R.anim.anim_out, R.anim.none)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putExtra("DIALOG_RESULT_EXTRA", DialogResult.OK.value)
        this.setResult(RESULT_OK, returnIntent)
        // The result is set before super.onBackPressed, which finishes the activity and returns
        // it.
        super.onBackPressed()
    }

    private fun updateInterface() {
        // A missing extra reads as UNSET, which has no steps.
        val permission = Permissions.from(intent.getLongExtra("PERMISSION_EXTRA", Permissions.UNSET.value))
        binding.instructionList.adapter = InstructionAdapter(this, permission)
    }
}
