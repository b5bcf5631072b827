package io.soltemex.hlw.validation

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.runner.ExecutionLayerBuilder

/**
 * DryRun 검증기
 *
 * 실행 없이 워크플로우의 논리적 정합성을 검증한다.
 * 1. 의존성 그래프 구축 (input/description 변수 추적)
 * 2. 순환 감지
 * 3. 레이어 사전 산출
 * 4. 고아 노드 탐지, 변수 흐름 검증, Decide 분기 타겟 검증
 */
object HlwDryRunValidator {

    /**
     * 시스템 변수 — 항상 사용 가능 (REPEAT 루프 내부 등에서 자동 생성)
     *
     * - _repeat_results: REPEAT 결과 누적 리스트
     * - _iteration_index: 현재 반복 순번
     * - _iteration_total: 전체 반복 횟수
     * - _iteration_item: 현재 반복 항목
     */
    private val SYSTEM_VARIABLES = setOf(
        "_repeat_results",
        "_iteration_index",
        "_iteration_total",
        "_iteration_item"
    )

    /**
     * Warnings never affect validity; only entries in errors make the result invalid, and layers
     * are returned only when it is valid.
     */
    fun dryRun(workflow: HlwWorkflow): DryRunResult {
        val nodes = workflow.nodes

        // An empty workflow is valid with no layers, and none of the checks below run.
        if (nodes.isEmpty()) {
            return DryRunResult(
                valid = true,
                layers = emptyList(),
                errors = emptyList()
            )
        }

        val errors = mutableListOf<HlwValidationError>()
        val warnings = mutableListOf<HlwValidationError>()
        val inputVarNames = workflow.inputs.map { it.name }.toSet()

        // 1. ExecutionLayerBuilder로 의존성 그래프 + 레이어 산출
        val buildResult = ExecutionLayerBuilder.build(nodes)

        // 2. 순환 감지
        if (buildResult.hasCycle) {
            val cycleNodeIds = buildResult.cycleNodeIndices.map { nodes[it].id }
            errors.add(HlwValidationError(
                path = "workflow",
                message = "의존성 순환 감지: [${cycleNodeIds.joinToString(", ")}]"
            ))
        }

        // 3. 고아 노드 탐지
        detectOrphanNodes(nodes, buildResult.dependencies, buildResult.outputProducersAll, warnings)

        // 4. Decide 분기 타겟 검증
        validateDecideReachability(nodes, errors, warnings)

        // 5. 변수 흐름 검증
        validateVariableFlow(nodes, inputVarNames, buildResult.outputProducers, errors, warnings)

        // 6. REPEAT 특화 검증
        validateRepeatVariables(nodes, inputVarNames, buildResult.outputProducers, errors, warnings)

        // 7. 모든 노드가 레이어에 포함되었는지 확인
        val coveredIndices = buildResult.layers.flatten().toSet()
        // Any node index that appears in no layer is reported here by id, separately from the
        // cycle error above.
        val missingIndices = (nodes.indices).filter { it !in coveredIndices }
        if (missingIndices.isNotEmpty()) {
            val missingIds = missingIndices.map { nodes[it].id }
            errors.add(HlwValidationError(
                path = "workflow.layers",
                message = "레이어에 포함되지 않은 노드: [${missingIds.joinToString(", ")}]"
            ))
        }

        val valid = errors.isEmpty()

        // 경고 로깅
        if (warnings.isNotEmpty()) {
            val warnMsg = warnings.joinToString("; ") { "[${it.path}] ${it.message}" }
            println("[HLW-DRYRUN] Warnings: $warnMsg")
        }

        // Layers are null whenever there is at least one error, so callers must check valid before
        // using them.
        return DryRunResult(
            valid = valid,
            layers = if (valid) buildResult.layers else null,
            errors = errors,
            warnings = warnings
        )
    }

    // ─────────────────────────────────────────────
    // 고아 노드 탐지
    // ─────────────────────────────────────────────

    /**
     * 고아 노드 탐지: output이 있지만 어떤 후속 노드도 참조하지 않는 노드
     *
     * 첫 노드와 마지막 노드는 제외, DECIDE/INPUT 노드도 제외
     */
    private fun detectOrphanNodes(
        nodes: List<HlwNode>,
        dependencies: Array<out Set<Int>>,
        outputProducersAll: Map<String, List<Int>>,
        warnings: MutableList<HlwValidationError>
    ) {
        // WF 단독 워크플로우는 고아 검사 불필요
        if (nodes.size <= 2) return

        // 다른 노드가 의존하는 노드 인덱스 집합
        val dependedIndices = mutableSetOf<Int>()
        // Any index found in any node's dependency set counts as depended upon.
        for (deps in dependencies) {
            dependedIndices.addAll(deps)
        }

        // 변수 참조로 output이 소비된 producer 인덱스 집합
        val consumedOutputs = mutableSetOf<Int>()

        // Uses outputProducersAll so that when several nodes write the same output name, every one
        // of them is marked as consumed.
        for (i in 0 until nodes.size) {
            val node = nodes[i]

            // input 참조 변수를 생산하는 노드를 소비됨으로 표시
            node.input?.let { varName ->
                markAllProducers(outputProducersAll, consumedOutputs, varName)
            }

            // description 템플릿 변수
            ExecutionLayerBuilder.extractTemplateVars(node.description).forEach { varName ->
                markAllProducers(outputProducersAll, consumedOutputs, varName)
            }

            // REPEAT over 변수
            if (node is HlwNode.Repeat) {
                node.over?.let { varName ->
                    markAllProducers(outputProducersAll, consumedOutputs, varName)
                }
            }

            // Act/Observe의 target, step 내부 변수 참조
            if (node is HlwNode.Act) {
                // The step is scanned in its toString form, so template variables are found
                // anywhere in that rendered text.
                node.step?.toString()?.let { stepStr ->
                    ExecutionLayerBuilder.extractTemplateVars(stepStr).forEach { varName ->
                        markAllProducers(outputProducersAll, consumedOutputs, varName)
                    }
                }
                node.target?.let { target ->
                    ExecutionLayerBuilder.extractTemplateVars(target).forEach { varName ->
                        markAllProducers(outputProducersAll, consumedOutputs, varName)
                    }
                }
            }
            if (node is HlwNode.Observe) {
                node.target?.let { target ->
                    ExecutionLayerBuilder.extractTemplateVars(target).forEach { varName ->
                        markAllProducers(outputProducersAll, consumedOutputs, varName)
                    }
                }
            }
        }

        // output이 있지만 소비되지 않는 노드 탐지
        for (i in 1 until nodes.size - 1) {
            // The loop covers only indices 1 to size-2; with 5 nodes, only nodes 1, 2 and 3 can be
            // reported.
            val node = nodes[i]
            if (node is HlwNode.Decide || node is HlwNode.Input) continue  // 면제
            // A node that has no output is never reported as an orphan.
            if (node.output == null) continue  // output 없는 노드는 고아 아님

            // 어떤 노드도 이 노드에 의존하지 않고, 이 노드의 output을 참조하지도 않는 경우
            if (i !in dependedIndices && i !in consumedOutputs) {
                warnings.add(HlwValidationError(
                    path = "nodes[$i](${node.id})",
                    message = "고아 노드: output '${node.output}'을 소비하는 노드가 없음"
                ))
            }
        }
    }

    private fun markAllProducers(
        outputProducersAll: Map<String, List<Int>>,
        consumedOutputs: MutableSet<Int>,
        varName: String
    ) {
        // Names that no node produces, such as workflow inputs or system variables, mark nothing.
        outputProducersAll[varName]?.let { indices ->
            consumedOutputs.addAll(indices)
        }
    }

    // ─────────────────────────────────────────────
    // Decide 분기 타겟 도달 가능성 검증
    // ─────────────────────────────────────────────

    /**
     * Decide 분기 타겟의 도달 가능성 검증
     *
     * - 타겟 ID가 워크플로우 내에 존재하는지 (에러)
     * - DECIDE 이전 노드를 타겟으로 하는 후방 참조 (경고)
     */
    private fun validateDecideReachability(
        nodes: List<HlwNode>,
        errors: MutableList<HlwValidationError>,
        warnings: MutableList<HlwValidationError>
    ) {
        // If two nodes share an id, the later index overwrites the earlier one.
        val nodeIdToIndex = mutableMapOf<String, Int>()
        nodes.forEachIndexed { index, node -> nodeIdToIndex[node.id] = index }

        for ((selfIndex, node) in nodes.withIndex()) {
            if (node !is HlwNode.Decide) continue

            for ((branchKey, target) in node.branches) {
                // The literal "end" is accepted without looking it up, even if no node has that
                // id.
                if (target == "end") continue  // STOP은 항상 유효

                val targetIndex = nodeIdToIndex[target]
                if (targetIndex == null) {
                    errors.add(HlwValidationError(
                        path = "nodes[$selfIndex](${node.id}).branches.$branchKey",
                        message = "분기 target '$target'이 워크플로우에 존재하지 않음"
                    ))
                } else if (targetIndex <= selfIndex) {
                    // A target equal to the Decide node's own index also counts as a backward
                    // reference.
                    warnings.add(HlwValidationError(
                        path = "nodes[$selfIndex](${node.id}).branches.$branchKey",
                        message = "분기 target '$target'이 DECIDE 이전에 위치 (후방 참조)"
                    ))
                }
            }
        }
    }

    // ─────────────────────────────────────────────
    // 변수 흐름 검증
    // ─────────────────────────────────────────────

    /**
     * 변수 흐름 검증:
     * - input 변수: 이전 노드 중 해당 output을 생산하는 노드가 있는지
     * - description 템플릿 변수: 사용 가능한 출처가 있는지
     *
     * 기존 ExecutionLayerBuilder의 graceful 처리(자동 의존성 해결)를 존중하여
     * 워크플로우를 차단하지 않고 경고로 보고한다.
     */
    private fun validateVariableFlow(
        nodes: List<HlwNode>,
        inputVarNames: Set<String>,
        outputProducers: Map<String, Int>,
        @Suppress("UNUSED_PARAMETER") errors: MutableList<HlwValidationError>,
        warnings: MutableList<HlwValidationError>
    ) {
        // REPEAT body 내부 output도 포함한 확장 producers
        val extendedProducers = outputProducers.toMutableMap()
        // Body outputs are attributed to the index of their Repeat node. An existing entry is
        // never replaced, so a top-level producer wins over a body output, and an earlier Repeat
        // wins over a later one.
        for ((i, node) in nodes.withIndex()) {
            if (node is HlwNode.Repeat) {
                for (bodyNode in node.body) {
                    bodyNode.output?.let { output ->
                        if (!extendedProducers.containsKey(output)) {
                            extendedProducers[output] = i
                        }
                    }
                }
            }
        }

        // Order is checked by list index, not by layer, so a producer at the same or a later index
        // is reported even when the layer builder would resolve it.
        for ((i, node) in nodes.withIndex()) {
            // input 변수 검증: 경고로 처리 (ExecutionLayerBuilder가 graceful 해결)
            node.input?.let { varName ->
                if (varName !in inputVarNames && varName !in SYSTEM_VARIABLES) {
                    val producerIndex = extendedProducers[varName]
                    if (producerIndex == null) {
                        warnings.add(HlwValidationError(
                            path = "nodes[$i](${node.id}).input",
                            message = "input 변수 '$varName'를 생산하는 노드가 없음"
                        ))
                    } else if (producerIndex >= i) {
                        warnings.add(HlwValidationError(
                            path = "nodes[$i](${node.id}).input",
                            message = "input 변수 '$varName'가 이 노드 이후에 생산됨 (node ${nodes[producerIndex].id})"
                        ))
                    }
                }
            }

            // description 템플릿 변수 검증 (경고)
            val templateVars = mutableSetOf<String>()
            // Variables are collected into a set, so a name used several times in one node is
            // reported once.
            ExecutionLayerBuilder.extractTemplateVarsInto(node.description, templateVars)

            // Act/Observe의 target도 검사
            if (node is HlwNode.Observe) {
                node.target?.let { ExecutionLayerBuilder.extractTemplateVarsInto(it, templateVars) }
            } else if (node is HlwNode.Act) {
                node.target?.let { ExecutionLayerBuilder.extractTemplateVarsInto(it, templateVars) }
            }

            for (varName in templateVars) {
                if (varName !in inputVarNames && varName !in SYSTEM_VARIABLES) {
                    val producerIndex = extendedProducers[varName]
                    if (producerIndex == null) {
                        warnings.add(HlwValidationError(
                            path = "nodes[$i](${node.id}).description",
                            message = "템플릿 변수 '{$varName}'를 생산하는 노드가 없음"
                        ))
                    } else if (producerIndex >= i) {
                        warnings.add(HlwValidationError(
                            path = "nodes[$i](${node.id}).description",
                            message = "템플릿 변수 '{$varName}'가 이 노드 이후에 생산됨 (node ${nodes[producerIndex].id})"
                        ))
                    }
                }
            }
        }
    }

    // ─────────────────────────────────────────────
    // REPEAT 특화 변수 검증
    // ─────────────────────────────────────────────

    /**
     * REPEAT 노드 특화 변수 검증:
     * - over 변수: 이전에 정의된 변수인지 (에러)
     * - body 노드의 input: 이전 body 노드, as 변수 또는 REPEAT 이전 노드 output에서 공급되는지 (경고)
     */
    private fun validateRepeatVariables(
        nodes: List<HlwNode>,
        inputVarNames: Set<String>,
        outputProducers: Map<String, Int>,
        errors: MutableList<HlwValidationError>,
        warnings: MutableList<HlwValidationError> = mutableListOf()
    ) {
        for ((i, node) in nodes.withIndex()) {
            if (node !is HlwNode.Repeat) continue

            // over 변수 검증
            node.over?.let { overVar ->
                val baseVar = overVar.split(".").first()
                // over may be a dotted path; the part before the first dot is also checked, so
                // "orders.items" is accepted when "orders" is a workflow input. Only the full name
                // is compared with the system variables.
                if (overVar !in inputVarNames && baseVar !in inputVarNames && overVar !in SYSTEM_VARIABLES) {
                    // The full dotted name is looked up first, then its base name. Unlike the
                    // variable-flow checks, problems here are errors.
                    val producerIndex = outputProducers[overVar] ?: outputProducers[baseVar]
                    if (producerIndex == null) {
                        errors.add(HlwValidationError(
                            path = "nodes[$i](${node.id}).over",
                            message = "REPEAT over 변수 '$overVar'를 생산하는 노드가 없음"
                        ))
                    } else if (producerIndex >= i) {
                        errors.add(HlwValidationError(
                            path = "nodes[$i](${node.id}).over",
                            message = "REPEAT over 변수 '$overVar'가 REPEAT 이후에 생산됨 (node ${nodes[producerIndex].id})"
                        ))
                    }
                }
            }

            // body 노드 input 검증 (경고)
            val bodyAvailableVars = mutableSetOf<String>()
            bodyAvailableVars.addAll(inputVarNames)
            bodyAvailableVars.addAll(SYSTEM_VARIABLES)
            node.asVar?.let { bodyAvailableVars.add(it) }
            // REPEAT 이전 노드의 output도 사용 가능
            for (j in 0 until i) {
                nodes[j].output?.let { bodyAvailableVars.add(it) }
            }

            for ((bodyIdx, bodyNode) in node.body.withIndex()) {
                bodyNode.input?.let { inputVar ->
                    val baseVar = inputVar.substringBefore('.')
                    // Either the full input name or its part before the first dot must be
                    // available.
                    if (inputVar !in bodyAvailableVars && baseVar !in bodyAvailableVars) {
                        warnings.add(HlwValidationError(
                            path = "nodes[$i](${node.id}).body[$bodyIdx](${bodyNode.id}).input",
                            message = "REPEAT body 내 input 변수 '$inputVar'를 공급할 수 없음"
                        ))
                    }
                }
                // The output is added after the input check, so a body node's own output never
                // satisfies its input; only earlier body nodes can supply it.
                bodyNode.output?.let { output ->
                    bodyAvailableVars.add(output)
                }
            }
        }
    }
}
