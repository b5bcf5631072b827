/*
 * Serves provider definitions decoded from a JSON classpath resource into the nested serializable
 * classes below. The config is parsed lazily on first access through any getter, and the id and
 * key maps are built from it on their own first use, so no call order is needed. Lookups by
 * provider key go through findProvider, which getDefaultModel and getModelPrefixes reuse, while
 * getProvider matches by id. A missing resource yields an empty config; malformed JSON throws to
 * whichever caller first touches the config.
 */
package io.soltemex.server.service

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object ProviderRegistry {

    /**
     * Extra JSON fields are skipped rather than failing the decode, but missing required fields
     * still fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Loaded once from the classpath resource providers.json
    private val _config: ProvidersConfig by lazy {
        // Uses the default synchronized lazy, so if loadConfig throws, the exception reaches the
        // caller and the next access retries the load.
        loadConfig()
    }

    /** provider id -> ProviderDef */
    private val providerMap: Map<String, ProviderDef> by lazy {
        // associateBy keeps the last definition when two share an id, so an earlier duplicate is
        // silently shadowed.
        _config.providers.associateBy { it.id }
    }

    /** provider key -> ProviderDef (used by findProvider) */
    private val providerKeyMap: Map<String, ProviderDef> by lazy {
        // Keys are matched case-sensitively here, which is why findProvider retries with an
        // upper-cased key; duplicate keys keep the last definition.
        _config.providers.associateBy { it.providerKey }
    }

    private fun loadConfig(): ProvidersConfig {
        // The leading slash resolves from the classpath root, not from this class's package.
        val stream = javaClass.getResourceAsStream("/providers.json")
        if (stream == null) {
            println("[PROVIDER-REGISTRY] providers.json not found in classpath \u2014 empty config")
            // The all-default config has version 1, no providers and empty maps, so every getter
            // returns empty results or null.
            return ProvidersConfig()
        }
        // use closes the reader even if reading throws; text is read as UTF-8.
        val text = stream.bufferedReader().use { it.readText() }
        // Decoding throws on malformed JSON or on a provider missing a required field, and nothing
        // here catches it.
        return json.decodeFromString<ProvidersConfig>(text).also { config ->
            println("[PROVIDER-REGISTRY] Loaded ${config.providers.size} providers (v${config.version})")
        }
    }

    fun getProvidersConfig(): ProvidersConfig = _config

    /**
     * Matches the id only, exactly, with no case folding, unlike findProvider.
     */
    fun getProvider(code: String): ProviderDef? = providerMap[code]

    // Exact key first, then the upper-cased key
    fun findProvider(key: String): ProviderDef? =
        providerKeyMap[key] ?: providerKeyMap[key.uppercase(Locale.ROOT)]

    /**
     * Keeps the order of the providers array in the JSON.
     */
    fun getProviders(): List<ProviderDef> = _config.providers

    /**
     * A target of "desktop-app" selects the desktop list, while null or "web" selects server;
     * contains is case-sensitive, so "Desktop" also gets server.
     */
    fun getDisplayOrder(target: String? = null): List<String> =
        if (target?.contains("desktop") == true) _config.displayOrder.desktop else _config.displayOrder.server

    fun getPolicyModels(): Map<String, PolicyModelDef> = _config.policyModels

    fun getDefaultModels(): Map<String, DefaultModelsDef> = _config.defaultModels

    /**
     * Null either when no provider matches the key or when the matched provider has no
     * defaultModel.
     */
    fun getDefaultModel(providerKey: String): String? = findProvider(providerKey)?.defaultModel

    /**
     * toSet drops repeated prefixes, and an unknown key gives an empty set rather than null.
     */
    fun getModelPrefixes(providerKey: String): Set<String> =
        findProvider(providerKey)?.modelPrefixes?.toSet() ?: emptySet()

    // ================================================================
    // DATA MODEL (decoded from providers.json with ignoreUnknownKeys)
    // ================================================================

    @Serializable
    data class AuthConfigField(
        val key: String,
        val label: String,
        val placeholder: String? = null,
        val helpText: String? = null,
        val helpUrl: String? = null,
        val validation: String? = null,
        val type: String? = null,
        val required: Boolean = true,
        val secret: Boolean = true,
        val default: String? = null
    )

    /**
     * A provider without a capabilities object gets these defaults: streaming on, no vision or
     * tool use, maxContext 8192.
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

    /**
     * Model Tier 설정 — Provider별 tier 모델 ID (cheap/standard/premium, or light/balanced/heavy)
     */
    @Serializable
    data class ModelTierDef(
        val cheap: String? = null,
        val standard: String? = null,
        val premium: String? = null,
        val light: String? = null,
        val balanced: String? = null,
        val heavy: String? = null
    )

    /**
     * 정책별 모델 설정 (economy / normal)
     */
    @Serializable
    data class PolicyModelDef(
        val economy: String,
        val normal: String
    )

    /**
     * Only embedding may be omitted and then becomes an empty string; governor and generator are
     * required.
     */
    @Serializable
    data class DefaultModelsDef(
        val governor: String, val generator: String,
        val embedding: String = ""
    )

    /**
     * Both lists default to empty, so getDisplayOrder returns an empty list when the section is
     * absent.
     */
    @Serializable
    data class DisplayOrder(
        val desktop: List<String> = emptyList(),
        val server: List<String> = emptyList()
    )

    /**
     * Only id, displayName, apiClass, providerKey and authMethod have no default; a definition
     * missing any of them fails to decode. extraBodyFields stays untyped JSON.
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

    /**
     * 프로바이더 설정 모델 — every field has a default, so omitted keys still deserialize.
     */
    @Serializable
    data class ProvidersConfig(
        val version: Int = 1,
        val providers: List<ProviderDef> = emptyList(),
        val displayOrder: DisplayOrder = DisplayOrder(),
        val policyModels: Map<String, PolicyModelDef> = emptyMap(),
        val defaultModels: Map<String, DefaultModelsDef> = emptyMap()
    )
}
