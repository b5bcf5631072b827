/*
 * Describes one entry of a sandbox file listing as a record that kotlinx serialization can encode
 * and decode.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Only name and path are required when decoding; any absent field takes its default below.
 */
@Serializable
data class SandboxFileEntry(
    val name: String,
    val path: String,
    val size: Long = 0,
    val sizeHuman: String = "",
    val isDirectory: Boolean = false,
    val modified: String = "",
    val modifiedAt: String? = null,
    val isMount: Boolean = false,
    val mountSource: String? = null
)
