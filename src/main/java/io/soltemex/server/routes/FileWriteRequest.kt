/*
 * Pairs a path with its text content as one kotlinx-serializable value.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class FileWriteRequest(val path: String, val content: String)
