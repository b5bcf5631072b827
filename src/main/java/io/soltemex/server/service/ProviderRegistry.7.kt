package io.soltemex.server.service

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Nested data classes hold no reference to a ProviderRegistry instance, so they can be built and
 * decoded on their own.
 */
class ProviderRegistry {

    /**
     * 정책별 모델 설정 (economy / normal)
     */
    @Serializable
    data class PolicyModelDef(
        val economy: String,
        val normal: String
    )

    /**
     * Model Tier 설정 — Provider별 tier 모델 ID
     */
    @Serializable
    data class ModelTierDef(
        val cheap: String? = null,
        val standard: String? = null,
        val premium: String? = null
    )

    /**
     * When decoded, every field without a default must be present, even nullable ones; only
     * defaultModelTier may be left out. extraBodyFields stays untyped JSON.
     */
    @Serializable
    data class ProviderDef(
        val id: String,
        val displayName: String,
        val vendor: String?,
        val iconUrl: String?,
        val apiClass: String,
        val providerKey: String,
        val authMethod: String,
        val baseUrl: String?,
        val authConfig: List<AuthConfigField>,
        val recommendedFor: String?,
        val capabilities: ModelCapabilities,
        val defaultModel: String?,
        val recommendedModels: List<String>,
        val defaultModelTier: ModelTierDef? = null,
        val models: List<ModelDef>,
        val validationEndpoint: String?,
        val modelPrefixes: List<String>,
        val desktopHidden: Boolean,
        val extraHeaders: Map<String, String>?,
        val extraBodyFields: kotlinx.serialization.json.JsonElement?
    )

}
