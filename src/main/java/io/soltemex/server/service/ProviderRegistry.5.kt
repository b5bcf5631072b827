package io.soltemex.server.service

import kotlinx.serialization.Serializable

class ProviderRegistry {

    /**
     * Fields defaulting to null may be omitted; missing id or displayName fails decoding.
     */
    @Serializable
    data class ModelDef(
        val id: String,
        val displayName: String,
        val tag: String? = null,
        val contextWindow: Int? = null,
        val capabilities: ModelCapabilities? = null,
        val pricing: ModelPricing? = null,
        val freeTier: FreeTier? = null
    )
}
