/*
 * Holds a batch's per-document results plus document, success, failure and chunk totals.
 */
package io.soltemex.knowledge

/**
 * 배치 색인 결과
 */
data class BatchIngestionResult2(
    val results: List<IngestionResult2>,
    val totalDocuments: Int,
    val successCount: Int,
    val failureCount: Int,
    val totalChunks: Int
) {
    /**
     * Text begins with BatchIngestionResult, not the class name.
     */
    override fun toString(): String =
        "BatchIngestionResult(results=$results, totalDocuments=$totalDocuments, successCount=$successCount, failureCount=$failureCount, totalChunks=$totalChunks)"
}
