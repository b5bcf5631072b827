package io.soltemex.server.service

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import org.slf4j.LoggerFactory

/**
 * Provider Registry — definitions of the LLM providers.
 */
object ProviderRegistry {

    /**
     * Keyed by the registry's own class, so its log lines carry this class's fully qualified name.
     * As a val on an object, the logger is created once, when the registry is first accessed.
     */
    private val logger = LoggerFactory.getLogger(ProviderRegistry::class.java)

    // ================================================================
    // DATA MODEL
    // ================================================================

    /**
     * Individual provider definition
     */
    @Serializable
    data class ProviderDef(
        val id: String,
        val displayName: String,
        val vendor: String? = null,
        val iconUrl: String? = null,
        val apiClass: String,
        val providerKey: String,
        val authMethod: String,
        val baseUrl: String? = null,
        val authConfig: List<AuthConfigField> = emptyList(),
        val recommendedFor: String? = null,
        val capabilities: ModelCapabilities = ModelCapabilities(),
        val defaultModel: String? = null,
        val recommendedModels: List<String> = emptyList(),
        val defaultModelTier: ModelTierDef? = null,
        val models: List<ModelDef> = emptyList(),
        val validationEndpoint: String? = null,
        val modelPrefixes: List<String> = emptyList(),
        val desktopHidden: Boolean = false,
        val extraHeaders: Map<String, String>? = null,
        val extraBodyFields: JsonElement? = null
    )

}
