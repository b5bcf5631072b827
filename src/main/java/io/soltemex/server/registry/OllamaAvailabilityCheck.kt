/*
 * Wraps the embedding provider's availability probe as a suspend predicate that takes a coroutine
 * scope.
 */
package io.soltemex.server.registry

import io.soltemex.knowledge.embedding.OllamaEmbeddingProvider
import kotlinx.coroutines.CoroutineScope

/** Reports whether the embedding provider is available. */
internal class OllamaAvailabilityCheck(private val provider: OllamaEmbeddingProvider) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope is ignored; only isAvailable decides the answer.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = provider.isAvailable()
}
