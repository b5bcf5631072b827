/*
 * Keeps multimodal providers by id, with a fallback default. A null id yields the default, and any
 * other id is looked up exactly.
 */
package io.soltemex.execution.impl

import java.util.concurrent.ConcurrentHashMap

/**
 * 기본 Multimodal Provider Registry
 *
 * ConcurrentHashMap 기반 스레드 안전 구현
 */
class DefaultMultimodalProviderRegistry(
    defaultProvider: MultimodalProvider? = null
) : MultimodalProviderRegistry {

    private val providers = ConcurrentHashMap<String, MultimodalProvider>()
    private var _defaultProvider: MultimodalProvider? = defaultProvider

    init {
        defaultProvider?.let { providers[it.id] = it }
    }

    override fun getProvider(providerId: String?): MultimodalProvider? {
        return if (providerId == null) {
            _defaultProvider
        } else {
            // An unknown id returns null rather than falling back to the default.
            providers[providerId]
        }
    }

    override fun registerProvider(provider: MultimodalProvider) {
        providers[provider.id] = provider
        // The first registered provider becomes the default only when none was given or set, and
        // later registrations never replace it.
        if (_defaultProvider == null) {
            _defaultProvider = provider
        }
    }

    fun setDefaultProvider(provider: MultimodalProvider) {
        _defaultProvider = provider
        providers[provider.id] = provider
    }
}
