/*
 * Holds one startup entry as a serializable record; seven fields must be present, three text
 * fields default to empty.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Input without publisher, description or path still decodes and gets the empty defaults.
 */
@Serializable
data class HostStartupItem(
    val id: String,
    val name: String,
    val command: String,
    val location: String,
    val kind: String,
    val userScope: Boolean,
    val enabled: Boolean,
    val publisher: String = "",
    val description: String = "",
    val path: String = ""
)
