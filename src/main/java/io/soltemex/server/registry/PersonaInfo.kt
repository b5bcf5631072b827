package io.soltemex.server.registry

/**
 * Lightweight persona info.
 */
data class PersonaInfo(
    val id: String,
    val name: String,
    val role: String,
    val provider: String?
)
