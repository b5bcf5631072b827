package io.soltemex.server.registry

import io.soltemex.knowledge.vector.InMemoryVectorStore2
import kotlinx.coroutines.CoroutineScope

/** 벡터 스토어의 clear 호출을 코루틴 단위로 감싼다. */
internal class RegistryLoadTask(private val vectorStore: InMemoryVectorStore2) {
    /**
     * The caller suspends until clear returns, and no result or count is reported back.
     */
    suspend fun executeTask(scope: CoroutineScope) {
        vectorStore.clear()
    }
}
