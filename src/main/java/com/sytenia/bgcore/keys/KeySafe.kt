/*
 * Stores one string encrypted in a content-provider-backed preference store named after the
 * package plus ".bgcore". Setting encrypts the UTF-8 bytes with Api23Encrypter and saves the
 * auxiliary bytes and the cipher text as two Base64 preference strings. Reading decodes and
 * decrypts them. Setting null blanks both strings.
 */
package com.sytenia.bgcore.keys

import android.content.Context
import android.util.Base64
import com.sytenia.bgcore.encryption.Api23Encrypter
import com.sytenia.bgcore.encryption.ByteArrayEncrypter
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

/**
 * Keeps the background token encrypted in the bgcore preferences store, beside bgcore's Defaults.
 */
class KeySafe(context: Context) {
    private val prefs = ContentProviderPreferences(context, "${context.packageName}.bgcore")
    private val encrypter: ByteArrayEncrypter = Api23Encrypter()

    private var backgroundTokenData: String by prefs.delegate("")
    private var backgroundTokenAux: String by prefs.delegate("")

    /**
     * Null when no token was stored or it no longer decrypts.
     */
    var backgroundToken: String?
        get() {
            // Setting null blanks both strings, so an empty one means nothing was stored and
            // decrypt is never reached.
            if (backgroundTokenData.isEmpty() || backgroundTokenAux.isEmpty()) {
                return null
            }
            val aux = Base64.decode(backgroundTokenAux, Base64.NO_WRAP)
            val data = Base64.decode(backgroundTokenData, Base64.NO_WRAP)
            return encrypter.decrypt(aux, data)?.toString(Charsets.UTF_8)
        }
        set(value) {
            if (value == null) {
                backgroundTokenData = ""
                backgroundTokenAux = ""
                return
            }
            // The two halves go to separate keys, backgroundTokenAux and backgroundTokenData,
            // because the delegate keys each value by its property name.
            val (aux, data) = encrypter.encrypt(value.toByteArray(Charsets.UTF_8))
            backgroundTokenAux = Base64.encodeToString(aux, Base64.NO_WRAP)
            backgroundTokenData = Base64.encodeToString(data, Base64.NO_WRAP)
        }
}
