package com.sytenia.background.configuration

import android.content.Context
import com.sytenia.background.Permissions
import com.sytenia.background.R

/**
 * One step of an instruction: a drawable id and the text beside it.
 */
internal data class InstructionItem(val instructionImage: Int, val instructionText: String)

/**
 * The steps a person follows in the app's system settings for the permissions that are switched
 * there by hand. Other permissions have no steps.
 */
internal class InstructionData(private val context: Context) {

    fun getInstructionList(permission: Permissions): List<InstructionItem> = when (permission) {
        Permissions.BACKGROUND_LOCATION -> listOf(
            item(R.drawable.instruction_permissions, R.string.instruction_open_permissions),
            item(R.drawable.instruction_location, R.string.instruction_open_location),
            item(R.drawable.instruction_allow_all_the_time, R.string.instruction_allow_all_the_time)
        )
        Permissions.PRECISE_LOCATION -> listOf(
            item(R.drawable.instruction_permissions, R.string.instruction_open_permissions),
            item(R.drawable.instruction_location, R.string.instruction_open_location),
            item(R.drawable.instruction_precise_location, R.string.instruction_use_precise_location)
        )
        Permissions.ACTIVITY -> listOf(
            item(R.drawable.instruction_permissions, R.string.instruction_open_permissions),
            item(R.drawable.instruction_activity, R.string.instruction_open_physical_activity),
            item(R.drawable.instruction_allow, R.string.instruction_allow)
        )
        Permissions.UNSET, Permissions.LOCATION, Permissions.FITNESS -> emptyList()
    }

    private fun item(image: Int, text: Int) = InstructionItem(image, context.getString(text))
}
