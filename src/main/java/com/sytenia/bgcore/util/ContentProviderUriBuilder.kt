package com.sytenia.bgcore.util

import android.content.Context
import android.net.Uri

internal class ContentProviderUriBuilder(context: Context) {
    /**
     * For package com.example this is com.example.bgcore.util.KeyValueContentProvider, which must
     * match the authority the provider declares.
     */
    val authority = context.packageName + ".bgcore.util.KeyValueContentProvider"

    // Content Provider for Boolean, Int, Long, Float and String
    private val booleanUri = "content://$authority/boolean/"
    private val intUri     = "content://$authority/int/"
    private val longUri    = "content://$authority/long/"
    private val floatUri   = "content://$authority/float/"
    private val stringUri  = "content://$authority/string/"

    // for clearing all preferences for a shared preference
    private val prefsUri   = "content://$authority/prefs/"

    fun createQueryUri(prefsName: String, key: String, type: ContentType): Uri = when(type) {
        ContentType.BOOLEAN -> Uri.parse(booleanUri + prefsName + "/" + key)
        ContentType.INT     -> Uri.parse(intUri + prefsName + "/" + key)
        ContentType.LONG    -> Uri.parse(longUri + prefsName + "/" + key)
        ContentType.FLOAT   -> Uri.parse(floatUri + prefsName + "/" + key)
        ContentType.STRING  -> Uri.parse(stringUri + prefsName + "/" + key)
        ContentType.PREFS   -> Uri.parse(prefsUri + prefsName + "/" + key)
    }
}
