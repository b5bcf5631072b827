package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/** POST /probe/execute: the target's answer, or why the call failed. */
@Serializable
data class ProbeExecuteResponse(
    val success: Boolean,
    val response: ProbeResponse? = null,
    val error: String? = null,
    val executionTime: Long = 0
)

/** POST /probe/sync-rag: API chunks found, catalog entries saved and entries the rebuild removed. */
@Serializable
data class ProbeSyncRagResponse(
    val success: Boolean,
    val entriesFound: Int = 0,
    val entriesSaved: Int = 0,
    val entriesRemoved: Int = 0,
    val error: String? = null
)
