/*
 * Resolves a gRPC target to a provider. Providers are keyed by target pattern, so registering the
 * same pattern again replaces the earlier provider.
 */
package io.soltemex.execution.impl

import java.util.concurrent.ConcurrentHashMap

/**
 * 기본 gRPC Provider Registry
 */
class DefaultGrpcProviderRegistry : GrpcProviderRegistry {

    private val providers = ConcurrentHashMap<String, GrpcProvider>()

    /**
     * The regex fallback needs a full-string match and returns whichever matching provider
     * iteration reaches first, in no defined order.
     */
    override fun getProvider(target: String): GrpcProvider? {
        // 정확한 매칭 먼저 시도
        providers[target]?.let { return it }

        // 패턴 매칭 시도
        return providers.values.find { provider ->
            target.matches(Regex(provider.targetPattern))
        }
    }

    override fun registerProvider(provider: GrpcProvider) {
        providers[provider.targetPattern] = provider
    }
}
