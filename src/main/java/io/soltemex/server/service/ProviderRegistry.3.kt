package io.soltemex.server.service

import kotlinx.serialization.Serializable

/**
 * Namespace for the serializable provider types; outside code refers to them as
 * ProviderRegistry.ProviderDef and ProviderRegistry.FreeTier.
 */
object ProviderRegistry {

/**
 * Provider configuration definition.
 */
@Serializable
data class ProviderDef(
    val id: String,
    val name: String,
    val baseUrl: String,
    val healthPath: String,
    val freeTier: FreeTier? = null,
    val envKey: String,
    val requiresApiKey: Boolean = true,
    val testModel: String? = null,
    val website: String? = null
)

/**
 * Optional request and token limits of a provider's free tier.
 */
@Serializable
data class FreeTier(
    val requestsPerDay: Int? = null,
    val requestsPerMinute: Int? = null,
    val tokensPerMinute: Int? = null
)

}
