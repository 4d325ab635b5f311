/*
 * Reads and deletes the bg_token entry of the Android Keystore through one lazily loaded KeyStore
 * instance shared by all callers. Lookups turn any keystore exception into null rather than
 * throwing.
 */
package com.sytenia.bgcore.encryption

import java.security.KeyPair
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey

import javax.crypto.SecretKey

class EncryptionKeyStore {
    companion object {
        const val KEY_STORE_PROVIDER = "AndroidKeyStore"

        private val keyStore: KeyStore by lazy {
            // The Android Keystore must be loaded, with a null parameter, before its entries can
            // be read.
            KeyStore.getInstance(KEY_STORE_PROVIDER).apply { load(null) }
        }

        fun getSecretKey(): SecretKey? {
            val entry = try {
                keyStore.getEntry("bg_token", null)
            } catch (e: Exception) {
                null
            }

            // Null when no entry exists or when the entry is not a secret key, for example an
            // asymmetric pair stored under the same alias.
            return (entry as? KeyStore.SecretKeyEntry)?.secretKey
        }

        fun getKeyPair(): KeyPair? {
            val publicKey = try {
                keyStore.getCertificate("bg_token")
            } catch (e: Exception) {
                null
            }?.publicKey

            val privateKey = try {
                keyStore.getKey("bg_token", null)
            } catch (e: Exception) {
                null
            } as? PrivateKey

            // Both halves must be present. A certificate without its private key, or the reverse,
            // gives null.
            return if (publicKey != null && privateKey != null) {
                KeyPair(publicKey, privateKey)
            } else {
                null
            }
        }

        @Throws(KeyStoreException::class)
        fun clearKeyStore() {
            // Removes only the bg_token entry. An Api23Encrypter that has already resolved its key
            // keeps its cached reference.
            keyStore.deleteEntry("bg_token")
        }
    }

}
