/*
 * Serializable index summary holding a file string, a file count, a partial flag and a list of
 * excluded entries.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class PcIndexInfo(
    val file: String,
    val files: Int,
    val partial: Boolean,
    val excluded: List<String>
)
