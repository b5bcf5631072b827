/*
 * Serialized body for the Codex bridge settings, returned by the GET and PUT routes.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class CodexConfigResponse(
    val binaryPath: String,
    val workingDirectory: String,
    val defaultModel: String,
    val active: Boolean,
    val lastSeen: Long,
    val updatedAt: Long
)
