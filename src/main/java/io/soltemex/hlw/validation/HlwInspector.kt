/*
 * Inspects a workflow in a fixed order: a dry run, token-input wiring, ACT step field checks and
 * onError defaults, gathering their findings into one InspectResult. The two fixing passes each
 * return a FixResult whose fixedWorkflow is non-null only when they rewrote a node, and inspect
 * feeds the latest copy into the next pass when autoFix is on. The dry run always sees the
 * original workflow, while the step and onError checks see the token-fixed copy. The result
 * carries a fixed workflow only when it differs from the input.
 */
package io.soltemex.hlw.validation

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow

object HlwInspector {

    /**
     * 워크플로우를 검사한다.
     * autoFix=true면 자동 보정을 적용하고, 변경이 있으면 수정된 워크플로우를 반환.
     */
    fun inspect(workflow: HlwWorkflow, autoFix: Boolean = true): InspectResult {
        val errors = mutableListOf<InspectIssue>()
        val warnings = mutableListOf<InspectIssue>()
        var currentWorkflow = workflow
        // Holds a readable line for each fix applied, in pass order; a pass's actions are added
        // only when autoFix accepts that pass.
        var fixSummary = mutableListOf<String>()

        // 1. DryRun
        val dryRunResult = HlwDryRunValidator.dryRun(workflow)
        // Dry-run findings map one to one: its errors become ERROR issues and its warnings WARNING
        // issues, none marked fixable.
        dryRunResult.errors.forEach {
            errors.add(InspectIssue(it.path, it.message, IssueSeverity.ERROR))
        }
        dryRunResult.warnings.forEach {
            warnings.add(InspectIssue(it.path, it.message, IssueSeverity.WARNING))
        }

        // 2. 토큰 의존성 검사 + 자동 보정
        val tokenFixResult = inspectTokenDependencies(currentWorkflow)
        // Token warnings are kept even with autoFix false, so the caller learns what could be
        // connected without the change being applied.
        warnings.addAll(tokenFixResult.issues)
        // With autoFix false, currentWorkflow stays the original object, so the later passes
        // inspect unfixed nodes.
        if (autoFix && tokenFixResult.fixedWorkflow != null) {
            currentWorkflow = tokenFixResult.fixedWorkflow
            fixSummary.addAll(tokenFixResult.fixActions)
        }

        // 3. ACT 스텝 완전성 검사
        inspectActSteps(currentWorkflow, errors, warnings)

        // 4. onError 정책 검사 + 자동 보정
        val onErrorFixResult = inspectOnErrorPolicies(currentWorkflow)
        warnings.addAll(onErrorFixResult.issues)
        // The onError pass ran on currentWorkflow, so its fixed copy already includes any token
        // fixes.
        if (autoFix && onErrorFixResult.fixedWorkflow != null) {
            currentWorkflow = onErrorFixResult.fixedWorkflow
            fixSummary.addAll(onErrorFixResult.fixActions)
        }

        // When autoFix is false or no pass fixed anything, currentWorkflow is still the input
        // object, and the result carries a null fixedWorkflow.
        val hasChanges = currentWorkflow != workflow
        // errors only receives ERROR issues, so this filter leaves it unchanged; validity depends
        // on errors alone and never on warnings.
        val allErrors = errors.filter { it.severity == IssueSeverity.ERROR }

        return InspectResult(
            valid = allErrors.isEmpty(),
            errors = errors,
            warnings = warnings,
            fixedWorkflow = if (hasChanges) currentWorkflow else null,
            fixSummary = fixSummary
        )
    }

    enum class IssueSeverity { ERROR, WARNING }

    data class InspectIssue(
        val path: String,
        val message: String,
        val severity: IssueSeverity,
        val fixable: Boolean = false
    )

    data class InspectResult(
        val valid: Boolean,
        val errors: List<InspectIssue>,
        val warnings: List<InspectIssue>,
        val fixedWorkflow: HlwWorkflow?,
        val fixSummary: List<String>
    )

    /**
     * Lets a fixing pass report its issues and actions apart from the rewritten workflow, which is
     * null when nothing changed.
     */
    private data class FixResult(
        val issues: List<InspectIssue>,
        val fixedWorkflow: HlwWorkflow?,
        val fixActions: List<String>
    )

    // =========================================================================
    // 토큰 의존성 검사
    // =========================================================================

    private fun inspectTokenDependencies(workflow: HlwWorkflow): FixResult {
        val issues = mutableListOf<InspectIssue>()
        val fixActions = mutableListOf<String>()

        // 노드 출력 중 토큰 관련 변수 추적
        val tokenProducers = mutableMapOf<String, String>() // output변수 → 도메인

        /**
         * Example: output "Gmail_Token" lowercases to "gmail_token" and strips to domain "gmail",
         * keyed by the original name. An output named just "token" yields an empty domain, which
         * the matching below skips.
         */
        workflow.nodes.forEach { node ->
            val output = node.output ?: return@forEach
            if (output.lowercase().contains("token")) {
                // "gmail_token" → "gmail" 도메인 추출
                val domain = output.lowercase()
                    .replace("_token", "")
                    .replace("token_", "")
                    .replace("token", "")
                    .trim()
                tokenProducers[output] = domain
            }
        }

        /**
         * With no token producers there is nothing to wire, so the pass returns no issues and a
         * null workflow.
         */
        if (tokenProducers.isEmpty()) return FixResult(issues, null, fixActions)

        // input이 없는 ACT 노드에서 관련 토큰 연결 가능 여부 확인
        var fixed = false
        /**
         * Only ACT nodes without an input are candidates. A token counts only if a node earlier in
         * the list outputs it, so an input never points at the node's own output or a later one.
         */
        val fixedNodes = workflow.nodes.mapIndexed { index, node ->
            if (node !is HlwNode.Act || node.input != null) return@mapIndexed node
            // Only token outputs produced by earlier nodes can be connected.
            val priorOutputs = workflow.nodes.take(index).mapNotNull { it.output }.toSet()

            val nodeDesc = node.description.lowercase()
            val nodeId = node.id.lowercase()
            // A null target becomes "", which contains no non-empty domain and so never matches.
            val nodeTarget = node.target?.lowercase() ?: ""

            // tokenProducers에서 도메인 매칭
            val matchedToken = tokenProducers.entries.firstOrNull { (output, domain) ->
                output in priorOutputs && domain.isNotEmpty() && (
                    nodeDesc.contains(domain) ||
                    nodeId.contains(domain) ||
                    nodeTarget.contains(domain)
                )
            }?.key

            // step 내용에서도 도메인 매칭
            val matchedByUrl = matchedToken ?: run {
                // As a fallback, the whole step is turned into lowercase text and searched for the
                // domain, such as a URL containing "gmail". Both lookups take the first match in
                // the map's insertion order.
                if (node.step != null) {
                    val inputVal = node.step.toString().lowercase()
                    tokenProducers.entries.firstOrNull { (output, domain) ->
                        output in priorOutputs && domain.isNotEmpty() && inputVal.contains(domain)
                    }?.key
                } else null
            }

            // Each match adds one fixable warning and one fix action, and the node copy gets the
            // token output name as its input.
            if (matchedByUrl != null) {
                val warn = InspectIssue(
                    path = "nodes(${node.id}).input",
                    message = "ACT 노드 '${node.id}'에 토큰 input 누락 — '$matchedByUrl' 연결 가능",
                    severity = IssueSeverity.WARNING,
                    fixable = true
                )
                issues.add(warn)
                fixed = true
                fixActions.add("'${node.id}' input ← '$matchedByUrl' 자동 연결")

                node.copy(input = matchedByUrl)
            } else {
                node
            }
        }

        /**
         * fixed is set only when some node received an input, so only then is a copied workflow
         * returned.
         */
        return if (fixed) {
            FixResult(issues, workflow.copy(nodes = fixedNodes), fixActions)
        } else {
            FixResult(issues, null, fixActions)
        }
    }

    // =========================================================================
    // ACT 스텝 완전성 검사
    // =========================================================================

    private fun inspectActSteps(
        workflow: HlwWorkflow,
        errors: MutableList<InspectIssue>,
        warnings: MutableList<InspectIssue>
    ) {
        // Only ACT nodes that have a step with a "type" entry are checked; step types other than
        // API_CALL and COMMAND pass without any issue.
        workflow.nodes.forEachIndexed { index, node ->
            if (node !is HlwNode.Act) return@forEachIndexed
            val step = node.step ?: return@forEachIndexed
            // A JSON string's toString keeps its quotes, hence trim('"'); uppercasing lets
            // "api_call" match.
            val stepType = step["type"]?.toString()?.trim('"')?.uppercase() ?: return@forEachIndexed
            // Step fields live under "params" (as ActStepParser writes them); a flat step is still read.
            val params = step["params"] as? kotlinx.serialization.json.JsonObject

            when (stepType) {
                "API_CALL" -> {
                    // A value under params wins over a flat step field, and a missing url becomes
                    // "", which is reported as an error.
                    val url = (params?.get("url") ?: step["url"])?.toString()?.trim('"') ?: ""
                    val method = (params?.get("method") ?: step["method"])?.toString()?.trim('"') ?: ""

                    if (url.isBlank()) {
                        errors.add(InspectIssue(
                            path = "nodes[$index](${node.id}).step.url",
                            message = "ACT 노드 '${node.id}': API_CALL에 URL이 비어있음",
                            severity = IssueSeverity.ERROR
                        ))
                    }
                    // A missing method is only a warning, since the message says GET is used by
                    // default.
                    if (method.isBlank()) {
                        warnings.add(InspectIssue(
                            path = "nodes[$index](${node.id}).step.method",
                            message = "ACT 노드 '${node.id}': API_CALL에 method 미지정 (기본 GET 사용)",
                            severity = IssueSeverity.WARNING
                        ))
                    }
                }
                "COMMAND" -> {
                    // Same lookup order as the url: params first, then the flat step; a blank
                    // command is an error.
                    val command = (params?.get("command") ?: step["command"])?.toString()?.trim('"') ?: ""
                    if (command.isBlank()) {
                        errors.add(InspectIssue(
                            path = "nodes[$index](${node.id}).step.command",
                            message = "ACT 노드 '${node.id}': COMMAND에 command가 비어있음",
                            severity = IssueSeverity.ERROR
                        ))
                    }
                }
            }
        }
    }

    // =========================================================================
    // onError 정책 검사 + 자동 보정
    // =========================================================================

    private fun inspectOnErrorPolicies(workflow: HlwWorkflow): FixResult {
        val issues = mutableListOf<InspectIssue>()
        val fixActions = mutableListOf<String>()
        var fixed = false

        // An ACT node counts as external if its step type is API_CALL, its target starts with
        // "http", or its description contains "api" or "http". The match is by substring, so a
        // description with "rapid" also counts.
        val fixedNodes = workflow.nodes.mapIndexed { index, node ->
            if (node !is HlwNode.Act) return@mapIndexed node

            val stepType = node.step?.get("type")?.toString()?.trim('"')?.uppercase()
            val isExternalCall = stepType == "API_CALL" ||
                node.target?.startsWith("http") == true ||
                node.description.lowercase().let { it.contains("api") || it.contains("http") }

            // Any existing onError value is left alone; only a null one gets the default "retry:2
            // then skip".
            if (isExternalCall && node.onError == null) {
                val warn = InspectIssue(
                    path = "nodes[$index](${node.id}).onError",
                    message = "API 호출 노드 '${node.id}'에 onError 미설정 — 'retry:2 then skip' 권장",
                    severity = IssueSeverity.WARNING,
                    fixable = true
                )
                issues.add(warn)

                fixed = true
                fixActions.add("'${node.id}' onError ← 'retry:2 then skip' 설정")

                node.copy(onError = "retry:2 then skip")
            } else {
                node
            }
        }

        // As in the token pass, a copied workflow is returned only when at least one node received
        // the default.
        return if (fixed) {
            FixResult(issues, workflow.copy(nodes = fixedNodes), fixActions)
        } else {
            FixResult(issues, null, fixActions)
        }
    }
}
