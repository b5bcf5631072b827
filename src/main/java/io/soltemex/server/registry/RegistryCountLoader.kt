package io.soltemex.server.registry

import io.soltemex.memory.MemoryService2
import kotlinx.coroutines.CoroutineScope

/**
 * 메모리 서비스의 syncToVectorStore 호출을 코루틴 단위로 감싸고,
 * 그 결과 값(Int)을 그대로 돌려준다.
 */
internal class RegistryCountLoader(private val memoryService: MemoryService2) {
    /**
     * The count comes straight from syncToVectorStore, with no checks or retries added here.
     */
    suspend fun executeLoad(scope: CoroutineScope): Int = memoryService.syncToVectorStore()
}
