package io.soltemex.hlw.runner

import io.soltemex.governor.Pipeline2
import io.soltemex.governor.TraceEntry
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwTrigger
import io.soltemex.hlw.model.HlwTriggerType
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.model.TransformHint
import io.soltemex.sandbox.SandboxManager
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.net.URI
import java.util.UUID

/**
 * TraceWorkflowConverter — 실행 기록 → HlwWorkflow 역산
 *
 * Execute-First로 해결된 사례의 실행 과정을 역산하여
 * 결정화된 워크플로우(HlwWorkflow)를 생성한다.
 */
object TraceWorkflowConverter {

    /** 로그인 엔드포인트 패턴 (경로 끝) */
    private val authPaths = listOf("/auth/login", "/auth/signin", "/login", "/oauth/token")

    /**
     * 실행 기록 → HlwWorkflow 변환
     *
     * - 성공한 엔트리만 사용
     * - 로그인 API_CALL 뒤에 토큰 추출 Transform 삽입 (auth_token 변수)
     * - JSON body를 돌려주는 API_CALL 뒤에 데이터 추출 Transform 삽입
     * - params 내 샌드박스 경로를 환경 변수로 치환
     *
     * @param trace 변환 대상 실행 기록
     * @param desiredOutcome 원본 desiredOutcome (제목용)
     * @return 결정화된 HlwWorkflow
     */
    fun toWorkflow(trace: Pipeline2, desiredOutcome: String? = null): HlwWorkflow {
        val successEntries = trace.successfulEntries()

        // An empty trace throws IllegalArgumentException, so no workflow with zero nodes is ever
        // built.
        require(successEntries.isNotEmpty()) {
            "No successful trace entries to convert"
        }

        val nodes = mutableListOf<HlwNode>()
        // The first Act gets a null input, and each later node chains from the previous node's
        // output variable.
        var lastActName: String? = null

        for (entry in successEntries) {
            // newIndex counts emitted nodes, including inserted Transforms, so suffixes can skip.
            // For example, a login at 0 and extract-token at 1 put the next API call at index 2.
            val stepName = buildStepName(entry, nodes.size)

            when (entry.actionType) {
                "API_CALL" -> {
                    val isAuth = isAuthCall(entry)
                    // Index comes from nodes.size before this Act is added, so it matches the
                    // node's position. Every login step shares login_result.
                    val rawResultVar = if (isAuth) "login_result" else "api_result_${nodes.size}"

                    // 로그인 API: 에러 시 전체 중단
                    // 일반 API: 2회 재시도
                    val errorPolicy = if (isAuth) "abort" else "retry:2"

                    // API_CALL Act — 변환된 params 사용
                    val act = HlwNode.Act(
                        name = stepName,
                        description = describeRequest(entry),
                        params = buildParams(entry),
                        input = lastActName,
                        outputVar = rawResultVar,
                        onError = errorPolicy
                    )
                    nodes.add(act)
                    // Stays as the raw result when the body is not JSON and no extract step
                    // follows.
                    lastActName = rawResultVar

                    if (isAuth) {
                        // 로그인 응답에서 토큰 추출 → {{auth_token}} 변수 생성
                        val extractNode = HlwNode.Transform(
                            name = "extract-token",
                            instruction = "Parse the body field of the login response as JSON, then extract the accessToken field as a string",
                            hint = TransformHint.EXTRACT,
                            input = "login_result",
                            outputVar = "auth_token"
                        )
                        nodes.add(extractNode)
                        // Every login step writes the same auth_token name, which the following
                        // Act takes as its input.
                        lastActName = "auth_token"
                    } else if (hasJsonBody(entry)) {
                        // JSON body면 데이터 추출 Transform 추가
                        val extractNode = HlwNode.Transform(
                            name = "extract-$stepName",
                            instruction = "Parse the body field of the API response as JSON to extract the data",
                            hint = TransformHint.EXTRACT,
                            input = rawResultVar,
                            outputVar = "data_${nodes.size}"
                        )
                        nodes.add(extractNode)
                        // The Transform was just added, so size - 1 is the same index used in its
                        // outputVar, and the next Act reads data_N.
                        lastActName = "data_${nodes.size - 1}"
                    }
                    // JSON이 아닌 body: lastActName = rawResultVar 유지 (extract 스킵)
                }

                "FILE_WRITE" -> {
                    val act = HlwNode.Act(
                        name = stepName,
                        description = entry.description,
                        params = buildParams(entry),
                        input = lastActName,
                        outputVar = "file_result_${nodes.size}"
                    )
                    nodes.add(act)
                    lastActName = "file_result_${nodes.size - 1}"
                }

                "PLUGIN" -> {
                    val act = HlwNode.Act(
                        name = stepName,
                        description = entry.description,
                        params = buildParams(entry),
                        input = lastActName,
                        outputVar = "plugin_result_${nodes.size}"
                    )
                    nodes.add(act)
                    lastActName = "plugin_result_${nodes.size - 1}"
                }

                else -> {
                    val act = HlwNode.Act(
                        name = stepName,
                        description = entry.description,
                        params = buildParams(entry),
                        input = lastActName,
                        outputVar = "result_${nodes.size}"
                    )
                    nodes.add(act)
                    lastActName = "result_${nodes.size - 1}"
                }
            }
        }

        // An explicit argument wins over the trace's own desiredOutcome, and a fixed name is the
        // last fallback.
        val workflowName = desiredOutcome ?: trace.desiredOutcome ?: "crystallized-workflow"
        val uuid = UUID.randomUUID().toString()

        // crystal ID: UUID 앞 8자리
        val crystalId = "crystal-${uuid.take(8)}"
        return HlwWorkflow(
            id = crystalId,
            name = workflowName,
            description = "Execute-First에서 결정화된 워크플로우 (${successEntries.size}개 실행 기록 기반, LLM 0회)",
            trigger = HlwTrigger(type = HlwTriggerType.MANUAL),
            nodes = nodes
        )
    }

    // ═══════════════════════════════════════════════════
    // Step name generation (path-based)
    // ═══════════════════════════════════════════════════

    /**
     * 의미 있는 스텝 이름 생성
     *
     * - 로그인 호출: "login-{originalIndex}" 또는 "login-{N}"
     * - URL이 있는 호출: URL path의 마지막 세그먼트 → "{path}-{N}"
     * - 그 외: actionType 소문자 → "{lower}-{N}"
     */
    private fun buildStepName(entry: TraceEntry, newIndex: Int): String {
        val url = entry.url

        // URL에서 path 추출
        val urlPath = url?.let {
            // A malformed URL yields null here, so the name falls back to the actionType form.
            try { URI.create(it).path } catch (_: Exception) { null }
        }

        // 로그인 호출: login-{N}
        if (isAuthCall(entry)) {
            // Login steps prefer the trace's original step index; other steps always use the
            // position in the new node list.
            val idx = entry.originalStepIndex ?: newIndex
            return "login-$idx"
        }

        // API_CALL: {path}-{N}
        if (urlPath != null) {
            // Empty segments from leading or trailing slashes are skipped, so "/api/users/" gives
            // "users" and a bare "/" gives "api". For example, "/api/users/42" at index 3 becomes
            // "42-3".
            val segment = urlPath.split("/").lastOrNull { it.isNotBlank() } ?: "api"
            return "$segment-$newIndex"
        }

        // 파일/플러그인: {type}-{N}
        return "${entry.actionType.lowercase()}-$newIndex"
    }

    // ═══════════════════════════════════════════════════
    // Login call detection
    // ═══════════════════════════════════════════════════

    /**
     * 로그인 API 호출 여부 판정
     *
     * URL path가 알려진 로그인 패턴과 매칭되면 true.
     * 매칭 실패 시 false (일반 API 호출로 처리).
     */
    private fun isAuthCall(entry: TraceEntry): Boolean {
        val url = entry.url ?: return false
        // When the URL cannot be parsed, the raw string is matched against the login suffixes
        // instead.
        val path = try { URI.create(url).path } catch (_: Exception) { url }
        return authPaths.any { path.endsWith(it) }
    }

    /**
     * JSON body 여부 판정
     *
     * body가 JSON(중괄호/배열)이면 필드 추출이 유용한 데이터가 있다고 판단.
     * 빈 문자열, 단순 성공 메시지 등은 extract 스킵.
     */
    private fun hasJsonBody(entry: TraceEntry): Boolean {
        val bodyStr = entry.output?.get("body")?.jsonPrimitive?.contentOrNull ?: return false
        val trimmed = bodyStr.trimStart()
        // Leading whitespace is ignored. An empty or plain-text body skips the extract step.
        return trimmed.startsWith("{") || trimmed.startsWith("[")
    }

    // ═══════════════════════════════════════════════════
    // Request description
    // ═══════════════════════════════════════════════════

    /**
     * API 호출 요약 (method, URL, Authorization 헤더 여부)
     */
    private fun describeRequest(entry: TraceEntry): String {
        val method = entry.method ?: "CALL"
        val url = entry.url ?: "unknown"

        // Authorization 헤더 존재 여부
        val hasAuth = entry.params["headers"]?.jsonObject
            ?.get("Authorization")?.jsonPrimitive?.contentOrNull != null

        // The text always shows the {auth_token} placeholder, whatever the recorded header value
        // was.
        val headerHint = if (hasAuth) " with header Authorization: Bearer {auth_token}" else ""

        return "$method $url$headerHint"
    }

    // ═══════════════════════════════════════════════════
    // Params builder
    // ═══════════════════════════════════════════════════

    /**
     * 트레이스 엔트리의 params를 type + params 형식의 JsonObject로 변환
     *
     * 값 안의 샌드박스 경로는 환경 변수로 치환한다.
     */
    private fun buildParams(entry: TraceEntry): JsonObject = buildJsonObject {
        put("type", entry.actionType)
        putJsonObject("params") {
            entry.params.forEach { (key, value) ->
                put(key, sanitizeElement(value))
            }
        }
    }

    /**
     * JSON 값의 구조를 유지하면서 문자열 값 안의 샌드박스 경로를 치환한다.
     */
    private fun sanitizeElement(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { sanitizeElement(it.value) })
        is JsonArray -> JsonArray(element.map { sanitizeElement(it) })
        is JsonPrimitive -> if (element.isString) JsonPrimitive(sanitizePaths(element.content)) else element
    }

    /**
     * 샌드박스 절대 경로 → 변수 치환
     *
     * 트레이스에 기록된 샌드박스 경로를 환경 변수로 대체한다.
     */
    private fun sanitizePaths(value: String): String {
        // The sandbox patterns run before the generic /tmp/ replacement, so a sandbox path is
        // rewritten to its specific variable first.
        val sandboxRoot = SandboxManager.INSTANCE.sandboxRoot.toString()
        // Each replacement string is backslash plus $, so Regex.replace inserts a literal
        // "$SOLTEMEX_…" and does not read a group reference. Rule 5 uses plain String.replace and
        // needs no escape.
        var result = value

        // 1. 데이터/정적 파일: {sandbox}/shared/{userId}/data/ → $SOLTEMEX_DATA/
        result = result.replace(
            Regex("""$sandboxRoot/shared/\d+/data/"""),
            "\\\$SOLTEMEX_DATA/"
        )
        // 2. 스크립트 파일: {sandbox}/shared/{userId}/scripts/ → $SOLTEMEX_SCRIPTS/
        result = result.replace(
            Regex("""$sandboxRoot/shared/\d+/scripts/"""),
            "\\\$SOLTEMEX_SCRIPTS/"
        )
        // 3. 출력 파일: {sandbox}/shared/{userId}/runs/{runId}/output/ → $SOLTEMEX_OUTPUT/
        result = result.replace(
            Regex("""$sandboxRoot/shared/\d+/runs/[^/]+/output/"""),
            "\\\$SOLTEMEX_OUTPUT/"
        )
        // 4. 프로젝트 소스: {sandbox}/home/{userId}/projects/ → $SOLTEMEX_PROJECTS/
        result = result.replace(
            Regex("""$sandboxRoot/home/\w+/projects/"""),
            "\\\$SOLTEMEX_PROJECTS/"
        )
        // 5. 임시 파일: /tmp/ → $SOLTEMEX_TMP/
        result = result.replace("/tmp/", "\$SOLTEMEX_TMP/")

        return result
    }
}
