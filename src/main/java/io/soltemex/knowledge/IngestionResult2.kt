/*
 * Records one document's outcome: its chunk count, a success flag and optional error text.
 */
package io.soltemex.knowledge

/**
 * 색인 결과
 */
data class IngestionResult2(
    val documentId: String,
    val title: String?,
    val chunkCount: Int,
    val success: Boolean,
    val error: String? = null
) {
    /**
     * The printed name leaves out the 2 suffix.
     */
    override fun toString(): String =
        "IngestionResult(documentId=$documentId, title=$title, chunkCount=$chunkCount, success=$success, error=$error)"
}
