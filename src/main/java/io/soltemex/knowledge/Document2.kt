/*
 * Carries text to index, with an optional title and metadata.
 */
package io.soltemex.knowledge

import java.util.UUID

/**
 * 색인 대상 문서
 */
data class Document2(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val title: String? = null,
    val metadata: Map<String, String> = emptyMap()
) {
    /**
     * Output includes the whole content and leaves out the 2 suffix.
     */
    override fun toString(): String =
        "Document(id=$id, content=$content, title=$title, metadata=$metadata)"
}
