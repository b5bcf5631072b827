package io.soltemex.server.service

import kotlinx.serialization.Serializable

class ProviderRegistry {
    /**
     * Decoding fails without governor or generator; embedding may be omitted.
     */
    @Serializable
    data class DefaultModelsDef(
        val governor: String, val generator: String,
        val embedding: String = ""
    )
    @Serializable
    data class DisplayOrder(
        val desktop: List<String> = emptyList(),
        val server: List<String> = emptyList()
    )
}
