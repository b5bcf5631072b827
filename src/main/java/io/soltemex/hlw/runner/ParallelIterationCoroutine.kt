/*
 * Runs one item of a parallel repeat: it holds a semaphore permit, walks the repeat body's nodes
 * with a per-iteration variable map, and returns an IterationResult. Each node runs through
 * owner.runNode, and its FlowControl outcome decides whether to advance, jump to another body
 * node, fail or stop. The circuit-breaker reference and failure-count map are shared by all
 * iterations. Repeated failures of one node with the same error prefix set a reason that makes
 * later iterations skip without running. On success, outputs come from the named result keys or,
 * when none are named, from the last body node's successful output.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwIteration
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwStatus

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal class ParallelIterationCoroutine(
    private val semaphore: Semaphore,
    private val circuitBreaker: AtomicReference<String?>,
    private val index: Int,
    private val items: JsonArray,
    private val item: JsonElement,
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
     * The breaker is read only after a permit is taken, so iterations still waiting for the
     * semaphore see a trip set by iterations that ran before them.
     */
    suspend fun runSuspend(scope: CoroutineScope): HlwRunner.IterationResult = semaphore.withPermit {
        // 회로 차단기: 기존 패턴 반복 실패 감지 시 스킵
        val breakerReason = circuitBreaker.get()
        if (breakerReason != null) {
            // A skipped iteration has no node records, and its error carries the breaker reason.
            return@withPermit HlwRunner.IterationResult(
                index = index,
                success = false,
                nodeRecords = emptyList(),
                error = "SKIPPED_BY_CIRCUIT_BREAKER: $breakerReason"
            )
        }

        val iteration = HlwIteration(
            index = index,
            total = items.size,
            item = item.toString()
        )

        // The iteration gets its own mutable copy of the variables, so bindings for this item do
        // not go into the shared context's map; index is zero-based, for example 0 of total 5.
        val newVariables = context.variables.toMutableMap()
        newVariables[itemVariable] = item
        newVariables["_iteration_index"] = JsonPrimitive(index)
        newVariables["_iteration_total"] = JsonPrimitive(items.size)
        newVariables["_iteration_item"] = item

        val iterContext = context.copy(
            variables = newVariables,
            iteration = iteration
        )

        val iterRecords = mutableListOf<HlwNodeExecutionRecord2>()
        var iterationFailed = false

        // DECIDE 점프 대상 인덱스와 이번 iteration에서 건너뛸 노드
        val jumpTargetIndices = mutableMapOf<String, Int>()
        // Maps each body node id to its position for jumps; if ids repeat, the last position wins.
        repeat.body.forEachIndexed { i, node -> jumpTargetIndices[node.id] = i }
        // Ids in this set are skipped by the loop below; this method never adds to it and only
        // passes it to applyDecision.
        val iterVisitedNodeIds = mutableSetOf<String>()
        var nodeIndex = 0
        // Null means the node at nodeIndex should run next; non-null is the pending outcome of the
        // node that just ran, still at nodeIndex.
        var jumpResult: FlowControl? = null

        // 노드 실행 루프: 실패 시 즉시 중단
        while (true) {
            if (jumpResult != null) {
                when (jumpResult) {
                    is FlowControl.JumpTo -> {
                        val jumpTo = (jumpResult as FlowControl.JumpTo).nodeId
                        val jumpIdx = jumpTargetIndices[jumpTo]
                        if (jumpIdx != null) {
                            // nodeIndex still points at the node that returned JumpTo, so this is
                            // the deciding node itself.
                            val decideNode = repeat.body.getOrNull(nodeIndex)
                            if (decideNode is HlwNode.Decide) {
                                owner.applyDecision(decideNode, jumpTo, repeat.body, jumpTargetIndices, iterVisitedNodeIds)
                            }
                            nodeIndex = jumpIdx
                            jumpResult = null
                            continue
                        }
                        // A jump to an id that is not in the body ends the iteration as failed,
                        // without an error message.
                        iterationFailed = true
                        break
                    }
                    is FlowControl.Skip,
                    is FlowControl.Continue -> {}
                    is FlowControl.Failed -> {
                        val errMsg: String? = (jumpResult as FlowControl.Failed).error
                        println("[HLW-REPEAT-PARALLEL] Iteration ${index + 1}/${items.size} FAILED: ${errMsg?.take(120)}")
                        iterationFailed = true

                        // 서킷 브레이커: 동일 패턴 반복 실패 카운팅
                        val currentBodyNode = repeat.body[nodeIndex]
                        // The key pairs the node id with the first 100 error characters, with
                        // "unknown" when there is no error, for example "fetch::timeout".
                        val errPattern = errMsg?.take(100) ?: "unknown"
                        val bodyNodeId = currentBodyNode.id
                        val failKey = "$bodyNodeId::$errPattern"
                        // merge adds 1 atomically per key and returns the new total, so the third
                        // matching failure across all iterations yields 3.
                        val failCount = failureCounts.merge(failKey, 1) { a, b -> IntegerSumFunction(a, b) } ?: 1
                        // The breaker trips only once, when a count first reaches the threshold
                        // while no reason is set; later iterations then skip.
                        if (failCount >= failureThreshold && circuitBreaker.get() == null) {
                            circuitBreaker.set(
                                "'$bodyNodeId' 반복 실패 ${failCount} 회 (${errMsg?.take(80)})"
                            )
                            println("[HLW-REPEAT-CIRCUIT] TRIP at iter ${index + 1}/${items.size} — pattern 반복 ${failCount} 회. 나머지 iteration 스킵.")
                        }
                        break
                    }
                    is FlowControl.Aborted ->
                        return@withPermit HlwRunner.IterationResult(
                            index = index,
                            success = false,
                            nodeRecords = iterRecords,
                            error = "ABORTED: ${(jumpResult as FlowControl.Aborted).error}"
                        )
                    is FlowControl.EndWorkflow ->
                        return@withPermit HlwRunner.IterationResult(
                            index = index,
                            success = false,
                            nodeRecords = iterRecords,
                            error = "END_WORKFLOW"
                        )
                }
                // Only Skip and Continue reach this point, and both simply move to the next body
                // node.
                jumpResult = null
                nodeIndex++
                continue
            }

            // Running past the last body node ends the iteration normally.
            if (nodeIndex >= repeat.body.size) break

            val bodyNode = repeat.body[nodeIndex]
            if (bodyNode.id in iterVisitedNodeIds) { nodeIndex++; continue }

            // iterRecords is passed along; this method later reads it for the last node's output
            // and returns it in every result.
            jumpResult = owner.runNode(bodyNode, iterContext, iterRecords, limit, allowedKeys)
        }

        // A failed iteration keeps its node records but has no outputs and no error text.
        val result = if (iterationFailed) {
            HlwRunner.IterationResult(
                index = index,
                success = false,
                nodeRecords = iterRecords
            )
        } else {
            // Only result keys that exist in the iteration's variables are kept; missing keys are
            // dropped.
            val directResults = resultKeys
                .mapNotNull { key -> iterContext.variables[key]?.let { key to it } }
                .toMap()
            // resultKeys 비어있고 body 있으면 마지막 노드 출력 추출
            val extractedOutputs = if (directResults.isEmpty() && resultKeys.isEmpty() && repeat.body.isNotEmpty()) {
                val lastBodyNodeId = repeat.body.last().id
                val lastRecord = iterRecords.lastOrNull { it.nodeId == lastBodyNodeId && it.status == HlwStatus.SUCCESS }
                if (lastRecord?.output != null) {
                    mapOf("_repeat_results" to lastRecord.output!!)
                } else directResults
            } else directResults

            HlwRunner.IterationResult(
                index = index,
                success = true,
                outputs = extractedOutputs,
                nodeRecords = iterRecords
            )
        }
        result
    }
}
