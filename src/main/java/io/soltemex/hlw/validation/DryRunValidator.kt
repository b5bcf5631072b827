/*
 * Checks a workflow's node list statically, without running it, and sorts findings into blocking
 * errors and non-blocking warnings. validate runs the shared layer analysis once and passes its
 * dependency sets and output-producer maps to each check. Every check appends to the same two
 * lists. Errors come from dependency cycles, missing branch targets, unresolvable REPEAT over
 * variables and nodes left out of every layer, while the remaining reference checks add warnings.
 * The result is valid only when no error was recorded, and only then does it carry the computed
 * layers.
 */
package io.soltemex.hlw.validation

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.runner.WorkflowAnalyzer

object DryRunValidator {

    /** 참조 검증에서 제외되는 예약 변수 */
    private val RESERVED_KEYS = setOf(
        "_repeat_results", "_iteration_index", "_iteration_total", "_iteration_item"
    )

    fun validate(workflow: HlwWorkflow): DryRunResult2 {
        val nodes = workflow.nodes
        // An empty workflow returns early as valid with an empty layer list, and the analyzer is
        // never called.
        if (nodes.isEmpty()) {
            return DryRunResult2(valid = true, layers = emptyList(), errors = emptyList())
        }

        val errors = mutableListOf<HlwValidationError2>()
        val warnings = mutableListOf<HlwValidationError2>()

        // Declared workflow input names are treated as available to every node, so references to
        // them are never flagged by the checks below.
        val workflowInputs = workflow.inputs.map { it.name }.toSet()

        // 1. Shared analysis
        val analysis = WorkflowAnalyzer.analyzeLayers(nodes)

        // 2. Cycle detection
        if (analysis.hasCycle) {
            // cycleNodeIndices are positions in nodes, so they are mapped to node ids for the
            // message.
            val cycleNodeIds = analysis.cycleNodeIndices.map { nodes[it].id }
            errors += HlwValidationError2(
                path = "workflow",
                message = "의존성 순환 감지: [${cycleNodeIds.joinToString(", ")}]"
            )
        }

        // 3. Unused outputs (warning)
        checkUnusedOutputs(nodes, analysis.dependencies, analysis.outputProducersAll, warnings)

        // 4. Branch targets
        checkBranchTargets(nodes, errors, warnings)

        // 5. Input/description references
        checkInputReferences(nodes, workflowInputs, analysis.outputProducers, errors, warnings)

        // 6. REPEAT references
        checkRepeatReferences(nodes, workflowInputs, analysis.outputProducers, errors, warnings)

        // 7. Orphan nodes (no layer assignment)
        val layeredNodes = analysis.layers.flatten().toSet()
        // Any index that appears in no layer is reported. For example, with 4 nodes and layers
        // [[0],[1,2]], index 3 is an orphan.
        val orphans = nodes.indices.filter { it !in layeredNodes }
        if (orphans.isNotEmpty()) {
            val orphanIds = orphans.map { nodes[it].id }
            errors += HlwValidationError2(
                path = "workflow.layers",
                message = "레이어에 포함되지 않은 노드: [${orphanIds.joinToString(", ")}]"
            )
        }

        // Validity depends on errors alone, so any number of warnings still yields a valid result.
        val valid = errors.isEmpty()

        // Warnings are also printed to standard output, joined by "; ", in addition to being
        // returned.
        if (warnings.isNotEmpty()) {
            println("[HLW-DRYRUN] Warnings: ${warnings.joinToString("; ") { it.message }}")
        }

        return DryRunResult2(
            valid = valid,
            layers = if (valid) analysis.layers else null,
            errors = errors,
            warnings = warnings
        )
    }

    // ========================================================================
    // Individual Checks
    // ========================================================================

    /**
     * output이 다른 노드의 input이나 본문에서 참조되지 않은 경우 (warning)
     */
    private fun checkUnusedOutputs(
        nodes: List<HlwNode>,
        dependencies: Array<Set<Int>>,
        outputProducers: Map<String, List<Int>>,
        warnings: MutableList<HlwValidationError2>
    ) {
        // With two or fewer nodes, the interior range checked below is empty, so the check returns
        // before doing any work.
        if (nodes.size <= 2) return

        // A node counts as consumed by data if its index appears in any analyzer dependency set.
        val referencedByData = mutableSetOf<Int>()
        for (depSet in dependencies) {
            referencedByData.addAll(depSet)
        }

        // This set also marks producers referenced from input, description, over, step and target
        // text. Because outputProducersAll maps a name to a list, every node producing that name
        // is marked.
        val referencedByBody = mutableSetOf<Int>()
        for ((i, node) in nodes.withIndex()) {
            node.input?.let { addReferences(outputProducers, referencedByBody, it) }
            for (ref in WorkflowAnalyzer.extractReferences(node.description)) {
                addReferences(outputProducers, referencedByBody, ref)
            }
            if (node is HlwNode.Repeat) {
                node.over?.let { addReferences(outputProducers, referencedByBody, it) }
            }
            if (node is HlwNode.Act) {
                node.step?.let { step ->
                    for (ref in WorkflowAnalyzer.extractReferences(step.toString())) {
                        addReferences(outputProducers, referencedByBody, ref)
                    }
                }
                node.target?.let { target ->
                    for (ref in WorkflowAnalyzer.extractReferences(target)) {
                        addReferences(outputProducers, referencedByBody, ref)
                    }
                }
            }
            if (node is HlwNode.Observe) {
                node.target?.let { target ->
                    for (ref in WorkflowAnalyzer.extractReferences(target)) {
                        addReferences(outputProducers, referencedByBody, ref)
                    }
                }
            }
        }

        // Only interior indices are checked, so the first and last nodes never get this warning.
        // For example, with 5 nodes, indices 1, 2 and 3 are checked.
        for (i in 1..(nodes.size - 2)) {
            val node = nodes[i]
            // DECIDE and INPUT nodes are exempt even when their output is never consumed.
            if (node is HlwNode.Decide || node is HlwNode.Input) continue
            if (node.output != null && i !in referencedByData && i !in referencedByBody) {
                warnings += HlwValidationError2(
                    path = "nodes[$i](${node.id})",
                    message = "고아 노드: output '${node.output}'을 소비하는 노드가 없음"
                )
            }
        }
    }

    /**
     * DECIDE 분기 target 유효성 검증
     */
    private fun checkBranchTargets(
        nodes: List<HlwNode>,
        errors: MutableList<HlwValidationError2>,
        warnings: MutableList<HlwValidationError2>
    ) {
        // If ids repeat, a later node overwrites an earlier one, so lookups resolve to the last
        // index with that id.
        val idToIndex = mutableMapOf<String, Int>()
        for ((i, node) in nodes.withIndex()) {
            idToIndex[node.id] = i
        }

        for ((i, node) in nodes.withIndex()) {
            if (node !is HlwNode.Decide) continue
            for ((key, target) in node.branches) {
                // "end" is a reserved target that is accepted without lookup.
                if (target == "end") continue
                val targetIndex = idToIndex[target]
                if (targetIndex == null) {
                    errors += HlwValidationError2(
                        path = "nodes[$i](${node.id}).branches.$key",
                        message = "분기 target '$target'이 워크플로우에 존재하지 않음"
                    )
                } else if (targetIndex <= i) {
                    warnings += HlwValidationError2(
                        path = "nodes[$i](${node.id}).branches.$key",
                        message = "분기 target '$target'이 DECIDE 이전에 위치 (후방 참조)"
                    )
                }
            }
        }
    }

    /**
     * input/description 내 변수 참조 유효성 검증 (warning)
     */
    private fun checkInputReferences(
        nodes: List<HlwNode>,
        workflowInputs: Set<String>,
        outputProducers: Map<String, Int>,
        errors: MutableList<HlwValidationError2>,
        warnings: MutableList<HlwValidationError2>
    ) {
        // 프로듀서 맵 확장: REPEAT body 산출물 포함
        val producers = outputProducers.toMutableMap()
        // REPEAT body outputs are registered at the REPEAT's own index, and only when no top-level
        // producer already owns that name. As a result, top-level producers take precedence.
        for ((i, node) in nodes.withIndex()) {
            if (node is HlwNode.Repeat) {
                for (bodyNode in node.body) {
                    bodyNode.output?.let { out ->
                        if (out !in producers) producers[out] = i
                    }
                }
            }
        }

        for ((i, node) in nodes.withIndex()) {
            // input 변수
            node.input?.let { inputVar ->
                if (inputVar !in workflowInputs && inputVar !in RESERVED_KEYS) {
                    // The >= comparison also catches a node whose own output is its input, since
                    // then producerIdx equals i.
                    val producerIdx = producers[inputVar]
                    if (producerIdx == null) {
                        warnings += HlwValidationError2(
                            path = "nodes[$i](${node.id}).input",
                            message = "input 변수 '$inputVar'를 생산하는 노드가 없음"
                        )
                    } else if (producerIdx >= i) {
                        warnings += HlwValidationError2(
                            path = "nodes[$i](${node.id}).input",
                            message = "input 변수 '$inputVar'가 이 노드 이후에 생산됨 (node ${nodes[producerIdx].id})"
                        )
                    }
                }
            }

            // 본문 참조
            val descRefs = mutableSetOf<String>()
            // References from the description and target are gathered into one set, so a name used
            // in both is reported once per node.
            WorkflowAnalyzer.extractReferences(node.description, descRefs)
            when (node) {
                is HlwNode.Observe -> node.target?.let { WorkflowAnalyzer.extractReferences(it, descRefs) }
                is HlwNode.Act -> node.target?.let { WorkflowAnalyzer.extractReferences(it, descRefs) }
                else -> {}
            }
            for (ref in descRefs) {
                if (ref in workflowInputs || ref in RESERVED_KEYS) continue
                val producerIdx = producers[ref]
                if (producerIdx == null) {
                    warnings += HlwValidationError2(
                        path = "nodes[$i](${node.id}).description",
                        message = "템플릿 변수 '{$ref}'를 생산하는 노드가 없음"
                    )
                } else if (producerIdx >= i) {
                    warnings += HlwValidationError2(
                        path = "nodes[$i](${node.id}).description",
                        message = "템플릿 변수 '{$ref}'가 이 노드 이후에 생산됨 (node ${nodes[producerIdx].id})"
                    )
                }
            }
        }
    }

    /**
     * REPEAT 참조 검증
     */
    private fun checkRepeatReferences(
        nodes: List<HlwNode>,
        workflowInputs: Set<String>,
        outputProducers: Map<String, Int>,
        errors: MutableList<HlwValidationError2>,
        warnings: MutableList<HlwValidationError2> = mutableListOf()
    ) {
        for ((i, node) in nodes.withIndex()) {
            if (node !is HlwNode.Repeat) continue

            // over 유효성
            node.over?.let { overVar ->
                val rootVar = overVar.split(".").first()
                // over may be a dotted path, so its root before the first '.' is also accepted.
                // For example, "items.list" passes if "items" is a workflow input. Only the full
                // name is compared against the reserved keys.
                if (overVar !in workflowInputs && rootVar !in workflowInputs && overVar !in RESERVED_KEYS) {
                    // The exact name is looked up first, then its root segment.
                    val producerIdx = outputProducers[overVar] ?: outputProducers[rootVar]
                    if (producerIdx == null) {
                        errors += HlwValidationError2(
                            path = "nodes[$i](${node.id}).over",
                            message = "REPEAT over 변수 '$overVar'를 생산하는 노드가 없음"
                        )
                    } else if (producerIdx >= i) {
                        // Unlike checkInputReferences, a missing or late over producer is an error
                        // and makes the result invalid.
                        errors += HlwValidationError2(
                            path = "nodes[$i](${node.id}).over",
                            message = "REPEAT over 변수 '$overVar'가 REPEAT 이후에 생산됨 (node ${nodes[producerIdx].id})"
                        )
                    }
                }
            }

            // body 내부 입력 검증 (warning)
            val bodyAvailable = mutableSetOf<String>()
            // Body availability starts with workflow inputs, reserved keys and the loop variable.
            // It then adds every top-level output positioned before this REPEAT, regardless of
            // layer.
            bodyAvailable.addAll(workflowInputs)
            bodyAvailable.addAll(RESERVED_KEYS)

            // 이 REPEAT 이전 노드의 output을 가용으로
            node.asVar?.let { bodyAvailable.add(it) }
            for (prevIdx in 0 until i) {
                nodes[prevIdx].output?.let { bodyAvailable.add(it) }
            }

            // The body is walked in order, and each body output becomes available only to later
            // body nodes. So body[0] cannot consume body[1]'s output without a warning.
            for ((bodyIdx, bodyNode) in node.body.withIndex()) {
                bodyNode.input?.let { inputVar ->
                    val rootVar = inputVar.substringBefore('.')
                    // Like the over check, a dotted input passes if either the full name or its
                    // root is available.
                    if (inputVar !in bodyAvailable && rootVar !in bodyAvailable) {
                        warnings += HlwValidationError2(
                            path = "nodes[$i](${node.id}).body[$bodyIdx](${bodyNode.id}).input",
                            message = "REPEAT body 내 input 변수 '$inputVar'를 공급할 수 없음"
                        )
                    }
                }
                bodyNode.output?.let { bodyAvailable.add(it) }
            }
        }
    }

    // ========================================================================
    // Utilities
    // ========================================================================

    private fun addReferences(
        outputProducers: Map<String, List<Int>>,
        target: MutableSet<Int>,
        varName: String
    ) {
        // Names that no node produces are ignored here.
        outputProducers[varName]?.let { target.addAll(it) }
    }
}
