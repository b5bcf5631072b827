/*
 * Wraps the list of documents sent in one bulk import request.
 */
package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

@Serializable
data class BulkImportRequest(
    val documents: List<BulkImportDocument>,
)
