package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Only command is required; an omitted workingDir or timeout decodes as "" or 30.
 */
@Serializable
data class ExecRequest(
    val command: String,
    val workingDir: String = "",
    val timeout: Int = 30
)
