package com.sytenia.background

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

/**
 * The client's own state, kept apart from Defaults and GameData so that their resets leave it.
 */
class ClientPreferences(context: Context) {
    private val prefs = ContentProviderPreferences(context, context.packageName + ".client")

    /**
     * True until the first start of the background services sets it false.
     */
    var firstLaunch: Boolean by delegate(prefs, true)
}
