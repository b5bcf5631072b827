/*
 * Bundles a file's path, name and Long size into one serializable value.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadResponse(val path: String, val name: String, val size: Long)
