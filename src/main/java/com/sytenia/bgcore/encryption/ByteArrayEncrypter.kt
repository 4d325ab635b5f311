package com.sytenia.bgcore.encryption

/**
 * Encrypts byte arrays; encrypt gives the auxiliary data (the IV) and the cipher text, which decrypt
 * takes back. decrypt gives null when the data cannot be decrypted.
 */
interface ByteArrayEncrypter {
    fun encrypt(data: ByteArray): Pair<ByteArray, ByteArray>
    fun decrypt(aux: ByteArray, data: ByteArray): ByteArray?
}
