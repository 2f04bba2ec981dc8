/*
 * Encrypts text with one process-wide AES key. init replaces that key with one derived from the
 * given string; until then, the key derived at load time stays in use. Text is UTF-8 encoded, and
 * each call builds its own Cipher.
 */
package com.lorvanor.sdk

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES with a 128-bit key derived from the config key (SHA-256, first 16 bytes), so the blank
 * default key works too. Output is Base64 text.
 */
object AESCrypt {
    private var key: SecretKeySpec = keyOf("")

    fun init(key: String) {
        this.key = keyOf(key)
    }

    private fun keyOf(key: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).copyOf(16), "AES")

    fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }
}

fun String.aesEncrypt(): String = AESCrypt.encrypt(this)
