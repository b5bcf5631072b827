package io.soltemex.server.service

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.slf4j.LoggerFactory

/**
 * LLM Provider Registry - holds the LLM Provider definitions.
 */
class ProviderRegistry {

    private val log = LoggerFactory.getLogger(ProviderRegistry::class.java)
    /**
     * Decoding skips keys the data classes do not declare and accepts relaxed JSON syntax, so
     * extra fields in a definition do not make it fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Fields count as required and secret unless the definition sets them false.
     */
    @Serializable
    data class AuthConfigField(
        val key: String,
        val label: String,
        val placeholder: String? = null,
        val required: Boolean = true,
        val secret: Boolean = true,
        val default: String? = null
    )

    /**
     * Absent capabilities mean streaming with an 8192 context.
     */
    @Serializable
    data class ModelCapabilities(
        val vision: Boolean = false,
        val toolUse: Boolean = false,
        val streaming: Boolean = true,
        val maxContext: Int = 8192
    )

    @Serializable
    data class ModelDef(
        val id: String,
        val label: String,
        val description: String? = null
    )

    @Serializable
    data class ModelTierDef(
        val light: String? = null,
        val balanced: String? = null,
        val heavy: String? = null
    )

    /**
     * Only id, displayName, apiClass, providerKey and authMethod have no default; a definition
     * missing any of them fails to decode.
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
