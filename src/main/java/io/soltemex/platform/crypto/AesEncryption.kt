package io.soltemex.platform.crypto

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM encryption of the secrets the stores keep (API keys, OAuth tokens, configs).
 *
 * The key is set once at start from `SOLTEMEX_ENCRYPTION_KEY` or the metadata store's
 * `encryption_key` ([init]). Ciphertext is Base64(IV ‖ ciphertext ‖ tag).
 */
object AesEncryption {
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    @Volatile
    private var key: SecretKeySpec? = null
    private val random = SecureRandom()

    /** Sets the key from its Base64 form (32 bytes). */
    fun init(keyBase64: String) {
        val bytes = Base64.getDecoder().decode(keyBase64.trim())
        require(bytes.size == 32) { "encryption key must be 256 bits" }
        key = SecretKeySpec(bytes, "AES")
    }

    fun isAvailable(): Boolean = key != null

    fun encrypt(plain: String): String {
        val k = key ?: throw IllegalStateException("encryption key not initialized")
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(TAG_BITS, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    fun decrypt(encoded: String): String {
        val k = key ?: throw IllegalStateException("encryption key not initialized")
        val bytes = Base64.getDecoder().decode(encoded)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }
}

/** The B-side name of [AesEncryption]. */
typealias AesCipher = AesEncryption
