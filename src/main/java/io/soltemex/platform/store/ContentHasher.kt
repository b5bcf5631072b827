package io.soltemex.platform.store

import java.security.MessageDigest

/**
 * The content hash stored with a knowledge document (`content_hash`): SHA-256 of the UTF-8 text,
 * as 64 lowercase hex digits.
 */
object ContentHasher {
    fun hash(content: String): String =
        MessageDigest.getInstance("SHA-256").digest(content.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
