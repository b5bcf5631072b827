/*
 * Serializable Codex settings request; omitted fields take these defaults, and active stays null.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class CodexConfigRequest(
    val binaryPath: String = "codex",
    val workingDirectory: String? = null,
    val defaultModel: String = "gpt-5.4",
    val active: Boolean? = null
)
