package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * POST /probe/execute: the HTTP call to make. [timeout] is the connect and read timeout in
 * milliseconds; [body] is sent for every method but GET and HEAD.
 */
@Serializable
data class ProbeRequest(
    val url: String = "",
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val timeout: Int = 30_000
)

/** POST /probe/sync-rag: the catalog project to rebuild (blank: the default project). */
@Serializable
data class ProbeSyncRagRequest(
    val project: String = ""
)
