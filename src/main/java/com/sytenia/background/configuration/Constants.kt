package com.sytenia.background.configuration

import android.content.Context
import com.sytenia.bgcore.Defaults

/**
 * Values the screens show. FinalDialog builds this before its context is attached, so every value
 * is read from the store only when asked.
 */
internal class Constants(private val context: Context) {
    val productName: String
        get() = Defaults(context).productName
}
