/*
 * Keeps message queue providers by broker id. A null broker id selects the default provider, which
 * is also stored under its own id.
 */
package io.soltemex.execution.impl

import java.util.concurrent.ConcurrentHashMap

/**
 * 기본 Provider Registry 구현
 *
 * ConcurrentHashMap 기반 스레드 안전 구현입니다.
 */
class DefaultProviderRegistry(
    defaultProvider: MessageQueueProvider? = null
) : MessageQueueProviderRegistry {

    private val providers = ConcurrentHashMap<String, MessageQueueProvider>()
    private var _defaultProvider: MessageQueueProvider? = defaultProvider

    init {
        defaultProvider?.let { providers[it.id] = it }
    }

    override fun getProvider(brokerId: String?): MessageQueueProvider? {
        return if (brokerId == null) {
            _defaultProvider
        } else {
            // An unregistered broker id yields null, never the default.
            providers[brokerId]
        }
    }

    override fun registerProvider(provider: MessageQueueProvider) {
        providers[provider.id] = provider
        if (_defaultProvider == null) {
            _defaultProvider = provider
        }
    }

    /**
     * Replaces the default unconditionally and also registers it, so the same provider can be
     * reached by its id.
     */
    fun setDefaultProvider(provider: MessageQueueProvider) {
        _defaultProvider = provider
        providers[provider.id] = provider
    }
}
