package io.soltemex.server.service

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object ProviderRegistry {

    /**
     * Extra fields in providers.json are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Loaded once from the classpath resource providers.json
    private val _config: ProvidersConfig by lazy {
        loadConfig()
    }

    /** provider id -> ProviderDef */
    private val providerMap: Map<String, ProviderDef> by lazy {
        _config.providers.associateBy { it.id }
    }

    /** provider key -> ProviderDef (used by findProvider) */
    private val providerKeyMap: Map<String, ProviderDef> by lazy {
        // On duplicate keys associateBy keeps the last provider in file order; the same holds for
        // duplicate ids in providerMap.
        _config.providers.associateBy { it.key }
    }

    private fun loadConfig(): ProvidersConfig {
        val stream = javaClass.getResourceAsStream("/providers.json")
        if (stream == null) {
            println("[PROVIDER-REGISTRY] providers.json not found in classpath \u2014 empty config")
            return ProvidersConfig()
        }
        val text = stream.bufferedReader().use { it.readText() }
        // A malformed file throws here; because the lazy initializer failed, the next access
        // retries the load rather than caching an empty config.
        return json.decodeFromString<ProvidersConfig>(text).also { config ->
            println("[PROVIDER-REGISTRY] Loaded ${config.providers.size} providers (v${config.version})")
        }
    }

    fun getProvidersConfig(): ProvidersConfig = _config

    /**
     * Looks up by provider id, not by key as findProvider does.
     */
    fun getProvider(code: String): ProviderDef? = providerMap[code]

    // Exact key first, then the upper-cased key
    fun findProvider(key: String): ProviderDef? =
        providerKeyMap[key] ?: providerKeyMap[key.uppercase(Locale.ROOT)]

    fun getProviders(): List<ProviderDef> = _config.providers

    /**
     * Matching is case-sensitive, so "Desktop" or a null target falls back to the server order.
     */
    fun getDisplayOrder(target: String? = null): List<String> =
        if (target?.contains("desktop") == true) _config.displayOrder.desktop else _config.displayOrder.server

    fun getPolicyModels(): Map<String, PolicyModelDef> = _config.policyModels

    fun getDefaultModels(): Map<String, DefaultModelsDef> = _config.defaultModels

    fun getDefaultModel(providerKey: String): String? = findProvider(providerKey)?.defaultModel

    fun getModelPrefixes(providerKey: String): Set<String> =
        findProvider(providerKey)?.modelPrefixes?.toSet() ?: emptySet()

    @Serializable
    data class AuthConfigField(
        val key: String,
        val label: String,
        val placeholder: String? = null,
        val helpText: String? = null,
        val helpUrl: String? = null,
        val validation: String? = null,
        val type: String? = null,
        val required: Boolean? = null
    )

}
