/*
 * Turns the instruction list that InstructionData returns for the given permission into rows, each
 * showing an icon and a text looked up by position.
 */
package com.sytenia.background.configuration

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.sytenia.background.Permissions
import com.sytenia.background.R

internal class InstructionAdapter(
    val context: Activity,
    val permission: Permissions
) : BaseAdapter() {

    /**
     * Fetched once when the adapter is created, and every position indexes into it.
     */
    private val instructionList = InstructionData(context).getInstructionList(permission)

    override fun isEnabled(position: Int): Boolean {
        // Returning false for every position makes the rows non-clickable and non-selectable, so
        // the list only displays them.
        return false
    }

    override fun getView(pos: Int, inView: View?, parent: ViewGroup): View {

        // Reuses a recycled row when one is given and inflates instruction_item only otherwise.
        // Both paths rebind the icon and text below.
        val view: View =
            inView ?: context.layoutInflater.inflate(R.layout.instruction_item, parent, false)

        val image = view.findViewById<ImageView>(R.id.instructionItemIcon)
        val textView = view.findViewById<TextView>(R.id.instructionItemDescription)

        image.setImageResource(instructionList[pos].instructionImage)
        textView.text = instructionList[pos].instructionText

        return view
    }

    override fun getItem(pos: Int): Any {
        return instructionList[pos]
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getCount(): Int = instructionList.size
}
