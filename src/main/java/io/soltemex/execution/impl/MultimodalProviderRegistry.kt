/*
 * Stores multimodal providers and looks one up by a nullable id, which may return null.
 */
package io.soltemex.execution.impl

/**
 * Registry for multimodal providers.
 */
interface MultimodalProviderRegistry {
    fun getProvider(providerId: String?): MultimodalProvider?
    fun registerProvider(provider: MultimodalProvider)
}
