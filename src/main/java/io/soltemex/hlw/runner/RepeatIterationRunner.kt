/*
 * Starts one async task per element of a JSON array, passing each element, its index and shared
 * settings to ParallelIterationCoroutine, then waits for all of them. Every task gets the same
 * semaphore, state reference and failure-count map, so concurrent iterations share them.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonArray

internal class RepeatIterationRunner(
    private val items: JsonArray,
    private val circuitBreaker: Semaphore,
    private val state: AtomicReference<String>,
    private val context: HlwContext,
    private val repeat: HlwNode.Repeat,
    private val owner: HlwRunner,
    private val limit: Int,
    private val allowedKeys: Set<String>,
    private val failureCounts: ConcurrentHashMap<String, Int>,
    private val failureThreshold: Int,
    private val resultKeys: Set<String>,
    private val itemVariable: String,
) {
    /**
     * Must run inside a CoroutineScope. Results come back in array order because awaitAll keeps
     * its input order. An empty array yields an empty list, and awaitAll throws if any task fails.
     */
    suspend fun CoroutineScope.runIterations(): List<IterationResult> = items.mapIndexed { index, element ->
        async { ParallelIterationCoroutine(circuitBreaker, state, index, items, element, context, repeat, owner, limit, allowedKeys, failureCounts, failureThreshold, resultKeys, itemVariable) }
    }.awaitAll()
}
