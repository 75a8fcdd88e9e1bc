/*
 * Encrypts and decrypts backup bytes with a passphrase: AES-256-GCM under a key derived from the
 * passphrase with PBKDF2 (HMAC-SHA256) and a random salt. The output is salt, IV, then ciphertext.
 * GCM checks the data on decrypt, so a wrong passphrase or a damaged file throws.
 */
package com.belnelor.moneymanager.data.security

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object EncryptionManager {
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val ITERATIONS = 100_000

    private fun key(passphrase: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }

    fun encrypt(plain: ByteArray, passphrase: String): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
        return salt + iv + cipher.doFinal(plain)
    }

    fun decrypt(data: ByteArray, passphrase: String): ByteArray {
        require(data.size > SALT_BYTES + IV_BYTES) { "Not an encrypted backup" }
        val salt = data.copyOfRange(0, SALT_BYTES)
        val iv = data.copyOfRange(SALT_BYTES, SALT_BYTES + IV_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
        return cipher.doFinal(data, SALT_BYTES + IV_BYTES, data.size - SALT_BYTES - IV_BYTES)
    }
}
