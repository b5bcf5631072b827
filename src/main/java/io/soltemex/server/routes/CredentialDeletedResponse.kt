/*
 * Serializable response body holding one string under the JSON key "deleted".
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class CredentialDeletedResponse(val deleted: String)
