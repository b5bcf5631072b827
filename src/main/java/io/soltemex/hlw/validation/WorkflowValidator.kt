package io.soltemex.hlw.validation

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow

/**
 * WorkflowValidator — HLW 검증기
 *
 * DryRunValidator 위에 얇은 래퍼로 구성.
 * 추가로 토큰 input 누락 보정, ACT step 필수 필드 검증, API 호출 노드 onError 보정을 수행한다.
 */
object WorkflowValidator {

    /**
     * Severity — 이슈 심각도
     */
    enum class Severity {
        ERROR,
        WARNING
    }

    /**
     * 검증 이슈
     */
    data class InspectIssue(
        val path: String,
        val message: String,
        val severity: Severity,
        val fixable: Boolean = false
    )

    /**
     * 검증 결과
     */
    data class InspectResult(
        val valid: Boolean,
        val errors: List<InspectIssue>,
        val warnings: List<InspectIssue>,
        val fixedWorkflow: HlwWorkflow?,
        val fixSummary: List<String>
    )

    /**
     * 워크플로우 검증 + 안전한 자동 수정
     *
     * DryRunValidator 위임 + 토큰 input 보정 + ACT step 검증 + onError 보정
     *
     * @param workflow 검증할 워크플로우
     * @param applyFixes true이면 안전한 자동 수정 적용
     * @return InspectResult
     */
    fun inspect(workflow: HlwWorkflow, applyFixes: Boolean = true): InspectResult {
        val errors = mutableListOf<InspectIssue>()
        val warnings = mutableListOf<InspectIssue>()
        val fixActions = mutableListOf<String>()
        var currentWorkflow = workflow

        // 1. DryRunValidator 위임
        val dryResult = DryRunValidator.validate(workflow)
        /**
         * The dry run checks the workflow as given, before any automatic fix. Its findings may
         * therefore describe problems that a fix below already resolves.
         */
        dryResult.errors.forEach { e ->
            errors.add(InspectIssue(path = e.path, message = e.message, severity = Severity.ERROR))
        }
        dryResult.warnings.forEach { w ->
            warnings.add(InspectIssue(path = w.path, message = w.message, severity = Severity.WARNING))
        }

        // 2. 토큰 input 누락 자동 보정
        val fixResult = fixTokenInputs(currentWorkflow)
        /**
         * Fixable issues are reported even when applyFixes is false. Only the rewritten workflow
         * and its fix actions are dropped.
         */
        warnings.addAll(fixResult.issues)
        if (applyFixes && fixResult.fixedWorkflow != null) {
            currentWorkflow = fixResult.fixedWorkflow
            fixActions.addAll(fixResult.fixActions)
        }

        // 3. ACT 노드 step 필드 검증
        checkActionSteps(currentWorkflow, errors, warnings)

        // 4. API CALL 노드 onError 보정 (자동 수정)
        val onErrorFix = fixOnError(currentWorkflow)
        /**
         * This runs on the token-fixed workflow, so when both fixes apply, the returned workflow
         * carries both.
         */
        warnings.addAll(onErrorFix.issues)
        if (applyFixes && onErrorFix.fixedWorkflow != null) {
            currentWorkflow = onErrorFix.fixedWorkflow
            fixActions.addAll(onErrorFix.fixActions)
        }

        /**
         * Data-class equality against the input. This is false when applyFixes is false or neither
         * fix changed anything, so fixedWorkflow is null in both cases.
         */
        val wasFixed = currentWorkflow != workflow

        /**
         * Only errors decide validity. Warnings never do, including fixable ones that were left
         * unapplied.
         */
        return InspectResult(
            valid = errors.none { it.severity == Severity.ERROR },
            errors = errors,
            warnings = warnings,
            fixedWorkflow = if (wasFixed) currentWorkflow else null,
            fixSummary = fixActions
        )
    }

    // =========================================================================
    // 토큰 input 누락 보정
    // =========================================================================

    private data class FixResult(
        val issues: List<InspectIssue>,
        val fixedWorkflow: HlwWorkflow?,
        val fixActions: List<String>
    )

    /**
     * 토큰 output → ACT 노드 input 누락 자동 연결
     *
     * 검출 조건:
     * 1. 노드의 output에 "token" 패턴
     * 2. input이 없는 ACT 노드의 설명/ID/target 또는 step에 토큰 역할 이름이 포함됨
     *
     * 해결: input 참조를 토큰 output 이름으로 자동 설정
     */
    private fun fixTokenInputs(workflow: HlwWorkflow): FixResult {
        val issues = mutableListOf<InspectIssue>()
        val fixActions = mutableListOf<String>()

        // 1. 토큰 output 생산 노드 수집 (output에 "token" 포함)
        val tokenOutputs = mutableMapOf<String, String>() // output → 토큰 역할 (e.g. "auth_token" → "auth")
        /**
         * A role comes from stripping "token" forms from the lowercased output. For example,
         * "auth_token" gives "auth" and "Admin_Token" gives "admin". A bare "token" gives "",
         * which never matches below.
         */
        workflow.nodes.forEach { node ->
            node.output?.let { output ->
                if ("token" in output.lowercase()) {
                    // "auth_token" → "auth", "admin_token" → "admin"
                    val role = output.lowercase()
                        .replace("_token", "")
                        .replace("token_", "")
                        .replace("token", "")
                        .trim()
                    // The map keeps insertion order, so when several roles match a node, the
                    // earliest token output in node order wins.
                    tokenOutputs[output] = role
                }
            }
        }

        /**
         * With no token outputs there is nothing to connect, so the workflow is returned unchanged
         * as null.
         */
        if (tokenOutputs.isEmpty()) {
            return FixResult(issues, null, fixActions)
        }

        // 2. 토큰 input이 필요한 ACT 노드 검출
        var fixed = false
        /**
         * Only ACT nodes without an input are touched. An existing input is never overwritten.
         */
        val fixedNodes = workflow.nodes.mapIndexed { index, node ->
            if (node is HlwNode.Act && node.input == null) {
                // Only token outputs produced by earlier nodes can be connected.
                val priorOutputs = workflow.nodes.take(index).mapNotNull { it.output }.toSet()
                // 이 노드가 어떤 토큰을 필요로 하는지 판별
                val nodeDescLower = node.description.lowercase()
                val nodeIdLower = node.id.lowercase()
                val nodeTargetLower = (node.target ?: "").lowercase()

                // 노드의 설명/ID/target에서 토큰 역할 매칭
                val matchedOutput = tokenOutputs.entries.firstOrNull { (output, role) ->
                    output in priorOutputs && role.isNotEmpty() && (
                        nodeDescLower.contains(role) ||
                        nodeIdLower.contains(role) ||
                        nodeTargetLower.contains(role)
                    )
                }?.key

                // step 내용(URL 등)에서 토큰 역할 매칭 (e.g. "/admin/..." → admin_token)
                val urlMatchedOutput = if (matchedOutput == null && node.step != null) {
                    // This is a substring test against the lowercased string form of the whole
                    // step. It runs only when description, ID and target gave no match.
                    val stepStr = node.step.toString().lowercase()
                    tokenOutputs.entries.firstOrNull { (output, role) ->
                        output in priorOutputs && role.isNotEmpty() && stepStr.contains(role)
                    }?.key
                } else matchedOutput

                // This holds the final match from either source, because the else branch above
                // passes the first match through.
                if (urlMatchedOutput != null) {
                    fixed = true
                    val issue = InspectIssue(
                        path = "nodes(${node.id}).input",
                        message = "ACT 노드 '${node.id}'에 토큰 input 누락 — '$urlMatchedOutput' 연결 가능",
                        severity = Severity.WARNING,
                        fixable = true
                    )
                    issues.add(issue)
                    fixActions.add("'${node.id}' input ← '$urlMatchedOutput' 자동 연결")
                    node.copy(input = urlMatchedOutput)
                } else {
                    node
                }
            } else {
                node
            }
        }

        /**
         * fixedWorkflow is null unless at least one node received an input.
         */
        return if (fixed) {
            FixResult(issues, workflow.copy(nodes = fixedNodes), fixActions)
        } else {
            FixResult(issues, null, fixActions)
        }
    }

    // =========================================================================
    // ACT 노드 step 필드 검증
    // =========================================================================

    private fun checkActionSteps(
        workflow: HlwWorkflow,
        errors: MutableList<InspectIssue>,
        warnings: MutableList<InspectIssue>
    ) {
        workflow.nodes.forEachIndexed { index, node ->
            if (node !is HlwNode.Act) return@forEachIndexed
            val step = node.step ?: return@forEachIndexed
            // Quotes are trimmed so JSON string values compare as plain text, and the type is
            // compared case-insensitively. A step without a type is skipped.
            val type = step["type"]?.toString()?.trim('"')?.uppercase() ?: return@forEachIndexed
            // Step fields live under "params" (as ActStepParser writes them); a flat step is still read.
            val params = step["params"] as? kotlinx.serialization.json.JsonObject

            when (type) {
                "API_CALL" -> {
                    // API_CALL url 미지정
                    val url = (params?.get("url") ?: step["url"])?.toString()?.trim('"') ?: ""
                    // A missing method is only a warning, while a missing URL is an error.
                    val method = (params?.get("method") ?: step["method"])?.toString()?.trim('"') ?: ""

                    if (url.isBlank()) {
                        errors.add(InspectIssue(
                            path = "nodes[$index](${node.id}).step.url",
                            message = "ACT 노드 '${node.id}': API_CALL에 URL이 비어있음",
                            severity = Severity.ERROR
                        ))
                    }
                    // method 미지정 경고
                    if (method.isBlank()) {
                        warnings.add(InspectIssue(
                            path = "nodes[$index](${node.id}).step.method",
                            message = "ACT 노드 '${node.id}': API_CALL에 method 미지정 (기본 GET 사용)",
                            severity = Severity.WARNING
                        ))
                    }
                }
                "COMMAND" -> {
                    // COMMAND command 누락
                    val command = (params?.get("command") ?: step["command"])?.toString()?.trim('"') ?: ""

                    if (command.isBlank()) {
                        errors.add(InspectIssue(
                            path = "nodes[$index](${node.id}).step.command",
                            message = "ACT 노드 '${node.id}': COMMAND에 command가 비어있음",
                            severity = Severity.ERROR
                        ))
                    }
                }
                // 그 외 type은 검증하지 않음
            }
        }
    }

    // =========================================================================
    // API CALL 노드 onError 보정 (자동 수정)
    // =========================================================================

    private fun fixOnError(workflow: HlwWorkflow): FixResult {
        val issues = mutableListOf<InspectIssue>()
        val fixActions = mutableListOf<String>()
        var fixed = false

        // Any one of these signals marks a node as an API call. The type is read like in
        // checkActionSteps; target must start with "http"; the lowercased description needs "api"
        // or "http" as a substring.
        val fixedNodes = workflow.nodes.mapIndexed { index, node ->
            if (node !is HlwNode.Act) return@mapIndexed node

            // API CALL 노드 판별: step.type == "API_CALL", target이 URL, 또는 description에 "API"/"http"
            val isApiCall = node.step?.get("type")?.toString()?.trim('"')?.uppercase() == "API_CALL"
                || (node.target != null && node.target.startsWith("http"))
                || (node.description.lowercase().contains("api") || node.description.lowercase().contains("http"))

            // An onError that is already set is kept as is, whatever its value.
            if (isApiCall && node.onError == null) {
                fixed = true
                val issue = InspectIssue(
                    path = "nodes[$index](${node.id}).onError",
                    message = "API 호출 노드 '${node.id}'에 onError 미설정 — 'retry:2 then skip' 권장",
                    severity = Severity.WARNING,
                    fixable = true
                )
                issues.add(issue)
                fixActions.add("'${node.id}' onError ← 'retry:2 then skip' 설정")
                // This is the same policy string that the warning message recommends.
                node.copy(onError = "retry:2 then skip")
            } else {
                node
            }
        }

        return if (fixed) {
            FixResult(issues, workflow.copy(nodes = fixedNodes), fixActions)
        } else {
            FixResult(issues, null, fixActions)
        }
    }
}
