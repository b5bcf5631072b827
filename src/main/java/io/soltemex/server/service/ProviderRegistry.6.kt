package io.soltemex.server.service

import kotlinx.serialization.Serializable

/**
 * Singleton whose provider map is built once, on first access, under Kotlin's synchronized lazy
 * initialization.
 */
object ProviderRegistry {

    /** Lazy-initialized provider map */
    private val providerMap by lazy { ProviderMapBuilder.buildProviderMap() }

    /**
     * Model pricing information (per 1M tokens).
     */
    @Serializable
    data class ModelPricing(
        val inputPerMTokens: Double? = null,
        val outputPerMTokens: Double? = null,
        val cacheReadPerMTokens: Double? = null,
        val cacheWritePerMTokens: Double? = null
    )
}
