package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Omitted isDirectory or content decode as false and null respectively.
 */
@Serializable
data class FileCreateRequest(
    val path: String,
    val isDirectory: Boolean = false,
    val content: String? = null
)
