/*
 * Encrypts and decrypts byte arrays with AES-GCM using one 256-bit key held in the Android
 * Keystore under the alias bg_token. On first use the key is fetched from EncryptionKeyStore, or
 * generated there if absent, and both methods then share it. encrypt returns the IV the cipher
 * chose together with the ciphertext. decrypt expects that IV back as its first argument.
 */
package com.sytenia.bgcore.encryption

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class Api23Encrypter : ByteArrayEncrypter {
    /**
     * Resolved once per instance. Key generation throws below API 23, so first use there fails.
     */
    private val secretKey: SecretKey by lazy {
        EncryptionKeyStore.getSecretKey() ?: generateAndStoreKey()
    }

    override fun encrypt(data: ByteArray): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        // First is the IV picked at init, second is the ciphertext with the GCM tag appended.
        // Callers must keep both to decrypt.
        return Pair(cipher.iv, cipher.doFinal(data))
    }

    override fun decrypt(aux: ByteArray, data: ByteArray): ByteArray? {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit tag length matches the default tag that encryption produced.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, aux))

            return cipher.doFinal(data)
        } catch (e: Exception) {
        }

        // Any failure, such as a wrong IV or altered data, yields null instead of an exception.
        return null
    }

    private fun generateAndStoreKey() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, EncryptionKeyStore.KEY_STORE_PROVIDER)
        val keyGenParameters = KeyGenParameterSpec.Builder("bg_token", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()

        // Generating through the AndroidKeyStore provider stores the key under the alias, where
        // getSecretKey finds it later.
        keyGenerator.init(keyGenParameters)
        keyGenerator.generateKey()
    } else {
        throw UnsupportedOperationException("API level below 23.")
    }
}
