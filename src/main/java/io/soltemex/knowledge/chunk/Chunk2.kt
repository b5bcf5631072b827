package io.soltemex.knowledge.chunk

import java.security.MessageDigest

/**
 * Chunk2 - A chunk of knowledge content
 *
 * 어떻게: 결정론적 ID 생성
 */
data class Chunk2(
    val id: String,
    val content: String,
    val sourceId: String,
    val index: Int,
    val metadata: Map<String, String> = emptyMap()
) {
    override fun toString(): String =
        "Chunk(id=$id, content=$content, sourceId=$sourceId, index=$index, metadata=$metadata)"

    companion object {
        /**
         * 결정론적 Chunk ID 생성
         * hash(content|sourceId|index) → 같은 입력 시 항상 같은 ID
         */
        fun computeId(content: String, sourceId: String, index: Int): String {
            val input = "$content|$sourceId|$index"
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(input.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, and only the first 16 digits (8 bytes)
            // are kept as the ID.
            return hash.joinToString("") { "%02x".format(it) }.take(16)
        }
    }
}
