/*
 * Wraps a PersonaInfo list so kotlinx.serialization encodes it under a personas key.
 */
package io.soltemex.server.dto.system

import kotlinx.serialization.Serializable

@Serializable
data class PersonasResponse(
    val personas: List<PersonaInfo>
)
