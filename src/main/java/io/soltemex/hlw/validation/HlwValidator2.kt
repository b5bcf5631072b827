package io.soltemex.hlw.validation

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.model.WorkflowInput
import io.soltemex.hlw.model.WorkflowOutput

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * HLW Workflow 정적 검증기
 *
 * 워크플로우 구조의 무결성을 검증합니다:
 * 1. 노드 참조 존재 검증 (branch target, convergeAt)
 * 2. onError 형식 검증 (regex)
 * 3. 노드 ID 중복 검증
 * 4. 변수 이름 하이픈 검증
 * 5. Input fields 유효성 검증 (select → options 필수, type 유효성)
 * 6. 워크플로우 입력/출력 검증 (이름 중복)
 * 7. Decide 분기 + convergeAt 검증
 */
object HlwValidator2 {

    // ========================================================================
    // onError 형식 패턴
    // ========================================================================

    /**
     * onError 허용 패턴 (normalizeOnError 정규화 후 검사):
     * - "skip", "abort"
     * - "retry" (기본 retry:2로 자동 변환)
     * - "retry:N"
     * - "retry:N then fallback" (공백 구분)
     * - "retry:N, then fallback" (콤마+then 구분)
     * - "retry:N then skip" / "retry then skip" / "retry, skip" (retry 후 → 단순 액션)
     * - "retry:N, skip" / "retry, skip" (콤마 구분)
     */
    private val onErrorPattern = Regex(
        """^(retry(:\d+)?(\s+then\s+(skip|decide|abort))?|skip|abort)$"""
    )

    /**
     * onError 정규화
     *
     * 결정론적 변환 — onError를 검증 패턴과 호환되는 형식으로 변환
     *
     * 처리 패턴:
     *   "retry: 2" / "retry: 3"  → "retry:2" (공백 제거)
     *   "retry, skip" / "retry, abort"  → "retry then skip" / "retry then abort"
     *   "retry"  → "retry:2" (기본값 보장)
     *   이미 올바른 형식은 그대로 반환
     */
    fun normalizeOnError(raw: String): String {
        // The replacement order matters. ", then" becomes " then " before the bare-comma rule
        // runs, so "retry:3, then skip" does not end up as "retry:3 then then skip". For example,
        // "retry: 3, skip" becomes "retry:3, skip" and then "retry:3 then skip". Matching is
        // case-sensitive, so "Retry" or "STOP" pass through unchanged.
        var s = raw.trim()
        // "retry: N" → "retry:N"
        s = s.replace(Regex("""retry:\s+"""), "retry:")
        // "retry, then skip" / "retry:N, then skip" → space-separated
        s = s.replace(Regex(""",\s*then\s+"""), " then ")
        // "retry:N, skip|abort" → "retry:N then skip"
        s = s.replace(Regex(""",\s*(skip|decide|abort)"""), " then $1")
        // 중복 공백 제거
        s = s.replace(Regex("""\s+"""), " ")
        // "continue" → "skip"
        if (s == "continue") s = "skip"
        // "stop" → "abort"
        if (s == "stop") s = "abort"
        // "retry" alone → "retry:2" (기본값)
        if (s == "retry") s = "retry:2"
        // The result can still be invalid. Only the exact whole strings "continue", "stop" and
        // "retry" are remapped, so "retry then skip" keeps no count and is still accepted by the
        // pattern.
        return s
    }

    // ========================================================================
    // 검증 진입점
    // ========================================================================

    /**
     * 워크플로우 구조 검증
     *
     * @param workflow 검증할 워크플로우
     * @return 발견된 에러/경고 목록 (빈 리스트 = 정상)
     */
    fun validate(workflow: HlwWorkflow): List<HlwValidationError2> {
        println("[HlwValidator.validate] " +
            "ENTER " +
            "id='${workflow.id}' " +
            "name='${workflow.name}' " +
            "nodes=${workflow.nodes.size}")

        // Checks accumulate with no early return, so every problem is reported in one pass. This
        // holds even when nodes is empty or the id is blank.
        val errors = mutableListOf<HlwValidationError2>()

        // 1. 기본 필드 검증
        if (workflow.id.isBlank()) {
            errors.add(HlwValidationError2(path = "workflow.id", message = "Workflow id must not be blank"))
        }
        if (workflow.name.isBlank()) {
            errors.add(HlwValidationError2(path = "workflow.name", message = "Workflow name must not be blank"))
        }
        if (workflow.nodes.isEmpty()) {
            errors.add(HlwValidationError2(path = "workflow.nodes", message = "Workflow must have at least one node"))
        }

        // 2. 노드 ID 수집 및 중복 검증
        val allNodeIds = mutableListOf<String>()
        // Ids inside Repeat bodies are included, so ids must be unique across all nesting levels.
        // Branch targets may also point into a body.
        collectNodeIds(workflow.nodes, allNodeIds)

        val nodeIdGroups = allNodeIds.groupBy { it }
        // groupBy reports each duplicated id once, whatever its count. For example,
        // ["a","b","a","a"] gives a single error for 'a'.
        val duplicateIds = nodeIdGroups.filter { it.value.size > 1 }.keys
        for (dupId in duplicateIds) {
            errors.add(HlwValidationError2(path = "node.id", message = "Duplicate node id: '$dupId'"))
        }

        // Reference checks use the set, so a branch to a duplicated id still resolves. The
        // duplicate error above covers that case.
        val nodeIdSet = allNodeIds.toSet()

        // 3. 변수 이름 하이픈 검출
        checkHyphenVariables(workflow.nodes, "nodes", errors)

        // 4. 각 노드 검증
        validateNodes(workflow.nodes, nodeIdSet, "nodes", errors)

        // 5. 워크플로우 입력 검증
        validateInputs(workflow.inputs, errors)

        // 6. 워크플로우 출력 검증
        validateOutputs(workflow.outputs, errors)

        // 7. 템플릿 변수 검증 (WARN-level — 결과 목록에 포함하지 않음)
        logWarnings(workflow)

        // 결과 로깅
        if (errors.isEmpty()) {
            println("[HlwValidator.validate] ✓ ALL PASS — no errors")
        } else {
            println("[HlwValidator.validate] ✗ ${errors.size} error(s):")
            for (err in errors) {
                println("  - ${err.path}: ${err.message}")
            }
        }

        return errors
    }

    /** 템플릿 변수 경고를 로그로만 출력 (검증 결과에는 포함하지 않음) */
    private fun logWarnings(workflow: HlwWorkflow) {
        // Template findings are collected in a separate list, so they never affect the result of
        // validate() or isValid().
        val warnings = mutableListOf<HlwValidationError2>()
        checkTemplateVariables(workflow, warnings)
        for (w in warnings) {
            println("[HLW-VALIDATE-WARN] ${w.path}: ${w.message}")
        }
    }

    /**
     * 템플릿 변수 검증 (추론 변수 금지 패턴 포함)
     *
     * 1. Act 노드의 step 내 {변수} 참조가 context에 존재하는지 확인
     * 2. 추론 변수 금지: {ServiceProfile.X} 등 — context에 없는 변수를 추론해서 쓰는 것
     *
     * 허용 set:
     *   - "." 포함 변수 (dot-path) 는 root 토큰만 검사
     *   - workflow inputs, Observe/Transform/Act output, Repeat as/output, SubWorkflow outputMapping
     *   - 외부 변수 이름 패턴(_token, _url, skymall_* 등)에 맞으면 통과
     */
    private fun checkTemplateVariables(
        workflow:   HlwWorkflow,
        errors:     MutableList<HlwValidationError2>
    ) {
        // Context keys are gathered from every node regardless of position. A step that references
        // an output produced by a later node still passes, because order is not checked.
        val contextKeys = mutableSetOf<String>()
        // Workflow inputs
        for (input in workflow.inputs) contextKeys.add(input.name)
        // Node outputs (모든 output 수집)
        collectOutputNames(workflow.nodes, contextKeys)
        // Repeat-as variables
        collectRepeatVariables(workflow.nodes, contextKeys)

        // context에 없어도 외부 입력으로 간주하는 변수 이름 패턴
        val externalPatterns = listOf(
            Regex("^slack_.*$"),     // 외부 도구 입력
            Regex(".*_token$"),
            Regex(".*_channel$"),
            Regex(".*_id$"),
            Regex(".*_url$"),
            Regex(".*_key$"),
            Regex("^(skymall|skystock|wiiiv)_.*$") // 외부 도메인 prefix
        )

        // Act 노드 step만 검사
        val templateRegex = Regex("""\{([a-zA-Z_][a-zA-Z0-9_]*(?:\.[a-zA-Z_][a-zA-Z0-9_]*)*)\}""")
        // Only Act nodes are scanned, at top level and inside Repeat bodies at any depth.
        forEachActNode(workflow.nodes) { node, path ->
            val step = node.step ?: return@forEachActNode
            val stepStr = step.toString()
            // toSet makes each variable produce at most one warning per node, even when it appears
            // several times in the step.
            val vars = templateRegex.findAll(stepStr).map { it.groupValues[1] }.toSet()

            for (v in vars) {
                // Only the root of a dot-path is checked. For example, {order.items.id} passes
                // whenever "order" is a context key.
                if (v.contains('.')) {
                    // dot-path는 root 토큰만 검사 (root가 context에 있으면 통과)
                    val root = v.substringBefore('.')
                    // matches() tests the whole name, so broad suffixes apply: any name ending in
                    // _id, such as "order_id", is treated as external.
                    if (root !in contextKeys && externalPatterns.none { it.matches(root) }) {
                        errors.add(HlwValidationError2(
                            path = "$path.step",
                            message = "ACT 노드 '${node.id}' step에 미해결 점 패턴 '{$v}' — '$root'가 context에 없음 (ServiceProfile.X 등 추론 패턴 금지)"
                        ))
                    }
                } else if (v !in contextKeys && externalPatterns.none { it.matches(v) }) {
                    // At most 8 sorted keys are listed, with "..." appended when the context holds
                    // more than 8.
                    errors.add(HlwValidationError2(
                        path = "$path.step",
                        message = "ACT 노드 '${node.id}' step에 미해결 변수 '{$v}' — context에 없음. 사용 가능: ${contextKeys.sorted().take(8).joinToString()}${if (contextKeys.size > 8) "..." else ""}"
                    ))
                }
            }
        }
    }

    private fun collectRepeatVariables(nodes: List<HlwNode>, acc: MutableSet<String>) {
        for (node in nodes) {
            if (node is HlwNode.Repeat) {
                node.asVar?.let { acc.add(it) }
                collectRepeatVariables(node.body, acc)
            }
        }
    }

    /**
     * SubWorkflow contributes its outputMapping values, the names written into this workflow, not
     * the keys. Recursion descends only into Repeat bodies.
     */
    private fun collectOutputNames(nodes: List<HlwNode>, acc: MutableSet<String>) {
        for (node in nodes) {
            when (node) {
                is HlwNode.Observe, is HlwNode.Transform, is HlwNode.Act -> node.output?.let { acc.add(it) }
                is HlwNode.Repeat -> { node.output?.let { acc.add(it) }; collectOutputNames(node.body, acc) }
                is HlwNode.SubWorkflow -> node.outputMapping.values.forEach { acc.add(it) }
                else -> {}
            }
        }
    }

    /** ACT 노드를 자신 + repeat 본문 안의 자식 모두 순회 */
    private fun forEachActNode(
        nodes: List<HlwNode>,
        prefix: String = "nodes",
        block: (HlwNode.Act, String) -> Unit
    ) {
        // These paths omit the "(id)" part that validateNodes adds. For example:
        // "nodes[1].body[0]".
        for ((i, node) in nodes.withIndex()) {
            val path = "$prefix[$i]"
            when (node) {
                is HlwNode.Act -> block(node, path)
                is HlwNode.Repeat -> forEachActNode(node.body, "$path.body", block)
                else -> {}
            }
        }
    }

    // ========================================================================
    // 노드 수집
    // ========================================================================

    /**
     * 모든 노드의 ID를 재귀적으로 수집 (Repeat 포함)
     */
    private fun collectNodeIds(nodes: List<HlwNode>, out: MutableList<String>) {
        for (node in nodes) {
            out.add(node.id)
            if (node is HlwNode.Repeat) collectNodeIds(node.body, out)
        }
    }

    // ========================================================================
    // 노드별 검증
    // ========================================================================

    /**
     * 모든 노드를 재귀적으로 검증
     */
    private fun validateNodes(
        nodes: List<HlwNode>,
        nodeIds: Set<String>,
        pathPrefix: String,
        errors: MutableList<HlwValidationError2>
    ) {
        for ((index, node) in nodes.withIndex()) {
            // Paths include the id of each level. For example: "nodes[2](fetch).body[0](save)".
            val nodePath = "$pathPrefix[$index](${node.id})"

            // 공통 필드 검증
            if (node.description.isBlank()) {
                errors.add(HlwValidationError2(
                    path = "$nodePath.description",
                    message = "Node description must not be blank"
                ))
            }

            // onError 형식 검증 (정규화 후 패턴 매칭)
            node.onError?.let { onError ->
                if (onError.isNotBlank()) {
                    // The normalized form is used only for this check. node.onError is not
                    // rewritten, and the error message shows the raw value. A blank onError is
                    // treated as absent.
                    val normalized = normalizeOnError(onError)
                    if (!onErrorPattern.matches(normalized)) {
                        errors.add(HlwValidationError2(
                            path = "$nodePath.onError",
                            message = "Invalid onError format: '$onError'. Expected: retry:<n>, retry:<n> then skip|decide, skip, abort"
                        ))
                    }
                }
            }

            // 타입별 검증
            when (node) {
                is HlwNode.Input -> validateInputNode(node, nodePath, errors)
                is HlwNode.Decide -> validateDecideNode(node, nodeIds, nodePath, errors)
                is HlwNode.Repeat -> {
                    // Repeat 필드 검증
                    if (node.over.isNullOrBlank()) {
                        errors.add(HlwValidationError2(
                            path = "$nodePath.over",
                            message = "Repeat node 'over' must not be blank"
                        ))
                    }
                    if (node.asVar.isNullOrBlank()) {
                        errors.add(HlwValidationError2(
                            path = "$nodePath.as",
                            message = "Repeat node 'as' must not be blank"
                        ))
                    }
                    // An empty body is reported, and the recursive call below then has nothing to
                    // visit.
                    if (node.body.isEmpty()) {
                        errors.add(HlwValidationError2(
                            path = "$nodePath.body",
                            message = "Repeat node must have at least one body node"
                        ))
                    }
                    // Body 노드도 재귀 검증
                    validateNodes(node.body, nodeIds, "$nodePath.body", errors)
                }
                is HlwNode.SubWorkflow -> {
                    // workflowRef 필수
                    if (node.workflowRef.isBlank()) {
                        errors.add(HlwValidationError2(
                            path = "$nodePath.workflowRef",
                            message = "SubWorkflow node 'workflowRef' must not be blank"
                        ))
                    }
                }
                is HlwNode.Act -> {
                    // step JSON이 있으면 type과 params 확인
                    node.step?.let { stepObj ->
                        val stepType = stepObj["type"]?.jsonPrimitive?.contentOrNull
                        // A missing step.type skips the type check. An unknown type only logs a
                        // line and never adds an error.
                        if (stepType != null) {
                            // UPPERCASE_SNAKE_CASE + lowercase 둘 다 허용
                            val validUpper = setOf(
                                "API_CALL", "FILE_WRITE", "FILE_READ", "FILE_COPY", "FILE_MOVE",
                                "FILE_DELETE", "FILE_MKDIR", "COMMAND", "PLUGIN", "NOOP", "SWISS_KNIFE"
                            )
                            val validLower = setOf(
                                "api_call", "file_write", "file_read", "file_copy", "file_move",
                                "file_delete", "file_mkdir", "command", "plugin", "noop", "swiss_knife"
                            )
                            // Mixed case such as "Api_Call" is in neither set and logs a warning,
                            // but the uppercase() checks below still treat it as API_CALL.
                            if (stepType !in validUpper && stepType !in validLower) {
                                println("[HLW-VALIDATE] ⚠ Act '${node.id}' has non-standard step.type: '$stepType' (will be normalized at runtime)")
                            }
                        }

                        // PLUGIN step에 pluginId가 없으면 경고 (description에서 추론 가능하므로 에러 아님)
                        val stepParams = stepObj["params"]?.jsonObject
                        // A step without a params object skips both the pluginId and the url
                        // checks.
                        if (stepType?.uppercase() == "PLUGIN" && stepParams != null) {
                            val pluginId = stepParams["pluginId"]?.jsonPrimitive?.contentOrNull
                            if (pluginId.isNullOrBlank()) {
                                println("[HLW-VALIDATE] ⚠ Act '${node.id}' PLUGIN step missing pluginId (will be inferred from description at runtime)")
                            }
                        }

                        // API_CALL step에 url 파라미터 필수
                        if (stepType?.uppercase() == "API_CALL" && stepParams != null) {
                            // A JSON null url gives a null content and is reported like a missing
                            // one.
                            val url = stepParams["url"]?.jsonPrimitive?.contentOrNull
                            if (url.isNullOrBlank()) {
                                errors.add(HlwValidationError2(
                                    path = "$nodePath.step.params.url",
                                    message = "API_CALL step requires 'url' parameter"
                                ))
                            }
                        }
                    }
                }
                else -> { /* Observe, Transform 등 — 추가 검증 불필요 */ }
            }
        }
    }

    /**
     * 변수 이름에 하이픈 포함 여부 검출
     *
     * 변수 이름에는 하이픈 금지 — 값에 하이픈은 정상이므로
     * 여기서는 변수(node.output, repeat.over/as)만 검사
     */
    private fun checkHyphenVariables(
        nodes: List<HlwNode>,
        pathPrefix: String,
        errors: MutableList<HlwValidationError2>
    ) {
        for ((i, node) in nodes.withIndex()) {
            val nodePath = "$pathPrefix[$i](${node.id})"

            // 노드 output에 하이픈
            val nodeOutput = when (node) {
                is HlwNode.Observe  -> node.output
                is HlwNode.Transform -> node.output
                is HlwNode.Act    -> node.output
                is HlwNode.Repeat  -> node.output
                else               -> null
            }
            // Only Observe, Transform, Act and Repeat outputs are checked. The suggested name
            // swaps every hyphen, so "user-list" becomes "user_list".
            if (nodeOutput != null && "-" in nodeOutput) {
                errors.add(HlwValidationError2(
                    path = "$nodePath.output",
                    message = "Variable name '$nodeOutput' contains hyphen — use underscores instead: '${nodeOutput.replace('-', '_')}'"
                ))
            }

            // Repeat 변수에 하이픈
            if (node is HlwNode.Repeat) {
                // over names a variable, so it follows the same no-hyphen rule as outputs.
                val overVal = node.over
                if (overVal != null && "-" in overVal) {
                    errors.add(HlwValidationError2(
                        path = "$nodePath.over",
                        message = "Variable name '$overVal' contains hyphen — use underscores"
                    ))
                }
                val asVal = node.asVar
                if (asVal != null && "-" in asVal) {
                    errors.add(HlwValidationError2(
                        path = "$nodePath.as",
                        message = "Variable name '$asVal' contains hyphen — use underscores"
                    ))
                }
                // body 재귀
                checkHyphenVariables(node.body, "$nodePath.body", errors)
            }
        }
    }

    /**
     * Input 노드 검증 — 필드 이름, 타입, options 필수, min/max 모순, pattern 유효성.
     */
    private fun validateInputNode(
        node: HlwNode.Input,
        path: String,
        errors: MutableList<HlwValidationError2>
    ) {
        if (node.fields.isEmpty()) {
            errors.add(HlwValidationError2(
                path = "$path.fields",
                message = "Input node must have at least one field"
            ))
        }

        // Types are matched case-sensitively, so "Text" is rejected.
        val validTypes = setOf("text", "number", "select", "radio", "checkbox",
                               "date", "datetime", "email", "url", "textarea")

        for ((fieldIdx, field) in node.fields.withIndex()) {
            if (field.name.isBlank()) {
                errors.add(HlwValidationError2(
                    path = "$path.fields[$fieldIdx].name",
                    message = "Input field name must not be blank"
                ))
            }
            if (field.type !in validTypes) {
                errors.add(HlwValidationError2(
                    path = "$path.fields[$fieldIdx].type",
                    message = "Unknown input field type: '${field.type}'. Valid types: $validTypes"
                ))
            }
            // Only select and radio require options. An empty list fails the same way as null.
            if (field.type in setOf("select", "radio") && (field.options == null || field.options.isEmpty())) {
                errors.add(HlwValidationError2(
                    path = "$path.fields[$fieldIdx].options",
                    message = "Input field type '${field.type}' requires options"
                ))
            }
            // The min/max comparison runs only for number fields that have both bounds. Equal
            // values are allowed.
            if (field.type == "number" && field.min != null && field.max != null) {
                if (field.min > field.max) {
                    errors.add(HlwValidationError2(
                        path = "$path.fields[$fieldIdx].min/max",
                        message = "Input field min (${field.min}) must not exceed max (${field.max})"
                    ))
                }
            }
            if (field.pattern != null) {
                // This only checks that the pattern compiles. The compiled Regex is discarded.
                try { Regex(field.pattern) } catch (_: Exception) {
                    errors.add(HlwValidationError2(
                        path = "$path.fields[$fieldIdx].pattern",
                        message = "Invalid regex pattern: '${field.pattern}'"
                    ))
                }
            }
        }
    }

    /**
     * Decide 노드 검증
     */
    private fun validateDecideNode(
        node: HlwNode.Decide,
        nodeIds: Set<String>,
        path: String,
        errors: MutableList<HlwValidationError2>
    ) {
        // 최소 1개 분기 필요
        if (node.branches.isEmpty()) {
            errors.add(HlwValidationError2(
                path = "$path.branches",
                message = "Decide node must have at least one branch"
            ))
        }

        // 분기 타겟 참조 존재 확인
        for ((branchKey, targetId) in node.branches) {
            // "end" is always accepted as a terminal target. Any id in the workflow, including ids
            // in Repeat bodies, is a valid target.
            if (targetId != "end" && targetId !in nodeIds) {
                errors.add(HlwValidationError2(
                    path = "$path.branches.$branchKey",
                    message = "Branch '$branchKey' references non-existent node: '$targetId'"
                ))
            }
        }

        // convergeAt 참조 확인
        node.convergeAt?.let { convergeId ->
            if (convergeId != "end" && convergeId !in nodeIds) {
                errors.add(HlwValidationError2(
                    path = "$path.convergeAt",
                    message = "convergeAt references non-existent node: '$convergeId'"
                ))
            }
        }
        // branch 키가 50자 초과면 동적 값이 키로 쓰였을 가능성
        for (key in node.branches.keys) {
            // The path keeps the full key, but the message truncates it to 50 characters followed
            // by "...".
            if (key.length > 50) {
                errors.add(HlwValidationError2(
                    path = "$path.branches.$key",
                    message = "Branch key exceeds 50 chars (likely a dynamic value): '${key.take(50)}...'"
                ))
            }
        }
    }

    // ========================================================================
    // Input/Output 검증
    // ========================================================================

    /**
     * 워크플로우 입력 파라미터 검증
     */
    private fun validateInputs(
        inputs: List<WorkflowInput>,
        errors: MutableList<HlwValidationError2>
    ) {
        // Blank names are added to the set too. A second blank name therefore gets both a blank
        // error and a duplicate error.
        val seenNames = mutableSetOf<String>()

        for ((index, input) in inputs.withIndex()) {
            if (input.name.isBlank()) {
                errors.add(HlwValidationError2(
                    path = "inputs[$index].name",
                    message = "Workflow input name must not be blank"
                ))
            }

            // The first occurrence is never flagged, only later ones. For example, [a,a,a] gives
            // errors at inputs[1] and inputs[2].
            if (input.name in seenNames) {
                errors.add(HlwValidationError2(
                    path = "inputs[$index].name",
                    message = "Duplicate workflow input name: '${input.name}'"
                ))
            }
            seenNames.add(input.name)
        }
    }

    /**
     * 워크플로우 출력 파라미터 검증
     */
    private fun validateOutputs(
        outputs: List<WorkflowOutput>,
        errors: MutableList<HlwValidationError2>
    ) {
        val seenNames = mutableSetOf<String>()

        for ((index, output) in outputs.withIndex()) {
            if (output.name.isBlank()) {
                errors.add(HlwValidationError2(
                    path = "outputs[$index].name",
                    message = "Workflow output name must not be blank"
                ))
            }

            // As with inputs, each repeat after the first occurrence is reported at its own index.
            if (output.name in seenNames) {
                errors.add(HlwValidationError2(
                    path = "outputs[$index].name",
                    message = "Duplicate workflow output name: '${output.name}'"
                ))
            }
            seenNames.add(output.name)
        }
    }

    // ========================================================================
    // 유틸리티
    // ========================================================================

    /**
     * 검증 에러 없이 통과하는지 확인 (편의 함수)
     */
    fun isValid(workflow: HlwWorkflow): Boolean {
        // This runs the full validate(), including its console logging. Template warnings never
        // make it return false.
        return validate(workflow).isEmpty()
    }

}
