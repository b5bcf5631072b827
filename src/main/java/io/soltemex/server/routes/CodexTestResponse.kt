/*
 * Holds a success flag and message; version is optional and null by default.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class CodexTestResponse(val success: Boolean, val message: String, val version: String? = null)
