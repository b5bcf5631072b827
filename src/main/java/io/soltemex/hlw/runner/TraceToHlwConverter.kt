/*
 * Turns the successful entries of an execution trace into a linear HLW workflow with a manual
 * trigger. Each entry becomes an act node whose input is the previous node's output variable, so
 * data flows strictly in trace order. Auth calls add a token-extracting transform and data calls
 * with a JSON body add a parsing transform; prevOutputVar then points at the transform's output
 * instead of the act's. Step JSON copies the entry's params, rewriting sandbox absolute paths back
 * to variable placeholders.
 */
package io.soltemex.hlw.runner

import io.soltemex.governor.ExecutionTrace
import io.soltemex.governor.ExecutionTraceEntry
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwTrigger
import io.soltemex.hlw.model.HlwTriggerType
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.model.TransformHint
import io.soltemex.sandbox.SandboxManager
import java.net.URI
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * TraceToHlwConverter — 성공한 Trace를 HLW 워크플로우로 변환.
 *
 * ExecutionTrace의 성공 엔트리를 HLW DAG 노드로 자동 변환한다.
 *
 * 변환 규칙:
 * - API_CALL(auth) → act node (onError abort) + 토큰 추출 transform
 * - API_CALL(data) → act node with retry:2 (데이터 조회)
 * - PLUGIN         → act node (도구 실행)
 * - FILE_WRITE     → act node (파일 저장)
 * - 기타           → 범용 act node
 */
object TraceToHlwConverter {

    /**
     * Trace → HlwWorkflow 변환.
     *
     * @param trace 실행 기록
     * @param name 워크플로우 이름 (기본: trace.intent)
     * @return HLW 워크플로우 (done 노드 없음)
     */
    fun convert(
        trace: ExecutionTrace,
        name: String? = null
    ): HlwWorkflow {
        val entries = trace.successfulEntries()
        // Throws IllegalArgumentException when the trace has no successful entries.
        require(entries.isNotEmpty()) { "No successful trace entries to convert" }

        val nodes = mutableListOf<HlwNode>()
        // Null for the first node, so it gets no input; afterwards it holds the variable the next
        // node reads.
        var prevOutputVar: String? = null

        for (entry in entries) {
            // nodes.size counts transform nodes too, so after one data call with a JSON body the
            // next entry gets index 2.
            val nodeId = generateNodeId(entry, nodes.size)

            when (entry.executorType) {
                "API_CALL" -> {
                    val isAuth = isAuthCall(entry)
                    // Auth calls always write login_result; others are suffixed with the current
                    // node count, e.g. api_result_0.
                    val outputVar = if (isAuth) "login_result" else "api_result_${nodes.size}"

                    val actNode = HlwNode.Act(
                        id = nodeId,
                        description = buildActDescription(entry),
                        step = buildStepJson(entry),
                        input = prevOutputVar,
                        output = outputVar,
                        onError = if (isAuth) "abort" else "retry:2"
                    )
                    nodes.add(actNode)

                    // 인증 호출 → 토큰 추출 transform 자동 생성
                    if (isAuth) {
                        // This name matches the {auth_token} placeholder that buildActDescription
                        // puts into later act descriptions.
                        val tokenVar = "auth_token"
                        val extractNode = HlwNode.Transform(
                            id = "extract-token",
                            description = "Parse the body field of the login response as JSON, " +
                                    "then extract the accessToken field as a string",
                            hint = TransformHint.EXTRACT,
                            input = outputVar,
                            output = tokenVar
                        )
                        nodes.add(extractNode)
                        prevOutputVar = tokenVar
                    } else {
                        // 데이터 응답에서 body 파싱이 필요한 경우
                        if (hasJsonBody(entry)) {
                            // The count already includes the act just added, so an act at index 0
                            // yields api_result_0 feeding data_1.
                            val extractVar = "data_${nodes.size}"
                            val extractNode = HlwNode.Transform(
                                id = "extract-${nodeId}",
                                description = "Parse the body field of the API response as JSON " +
                                        "to extract the data",
                                hint = TransformHint.EXTRACT,
                                input = outputVar,
                                output = extractVar
                            )
                            nodes.add(extractNode)
                            prevOutputVar = extractVar
                        } else {
                            // A response without a JSON body is passed on unparsed.
                            prevOutputVar = outputVar
                        }
                    }
                }

                "PLUGIN" -> {
                    val outputVar = "plugin_result_${nodes.size}"
                    val actNode = HlwNode.Act(
                        id = nodeId,
                        description = entry.description,
                        step = buildStepJson(entry),
                        input = prevOutputVar,
                        output = outputVar
                    )
                    nodes.add(actNode)
                    prevOutputVar = outputVar
                }

                "FILE_WRITE" -> {
                    val outputVar = "file_result_${nodes.size}"
                    val actNode = HlwNode.Act(
                        id = nodeId,
                        description = entry.description,
                        step = buildStepJson(entry),
                        input = prevOutputVar,
                        output = outputVar
                    )
                    nodes.add(actNode)
                    prevOutputVar = outputVar
                }

                else -> {
                    // 기타 실행자 — 범용 act 노드로 변환
                    val outputVar = "result_${nodes.size}"
                    val actNode = HlwNode.Act(
                        id = nodeId,
                        description = entry.description,
                        step = buildStepJson(entry),
                        input = prevOutputVar,
                        output = outputVar
                    )
                    nodes.add(actNode)
                    prevOutputVar = outputVar
                }
            }
        }

        // 워크플로우 이름: 명시 > trace.intent > 기본값
        val wfName = name ?: trace.intent ?: "crystallized-workflow"
        // A random UUID prefix, so converting the same trace twice gives different workflow ids.
        val wfId = "crystal-${UUID.randomUUID().toString().take(8)}"

        return HlwWorkflow(
            id = wfId,
            name = wfName,
            description = "Execute-First에서 결정화된 워크플로우 " +
                    "(${entries.size}개 실행 기록 기반, LLM 0회)",
            trigger = HlwTrigger(
                type = HlwTriggerType.MANUAL
            ),
            nodes = nodes
        )
    }

    // ─── 노드 ID 생성 ───

    private fun generateNodeId(entry: ExecutionTraceEntry, index: Int): String {
        // URI.create throws on malformed URLs; those yield a null path and the executor-type id
        // below.
        val path = entry.url?.let { urlStr ->
            try { URI.create(urlStr).path } catch (_: Exception) { null }
        }
        return when {
            // Auth ids use the domain, or the index when the domain is null.
            isAuthCall(entry) -> "login-${entry.domain ?: index}"
            path != null -> {
                // The last non-blank segment names the node: "/api/v1/users/" at index 3 gives
                // "users-3", and "/" gives "api-3".
                val segment = path.split("/").lastOrNull { it.isNotBlank() } ?: "api"
                "$segment-$index"
            }
            else -> "${entry.executorType.lowercase()}-$index"
        }
    }

    /**
     * Matched as path suffixes, so "/v2/auth/login" also counts as an auth call.
     */
    private val AUTH_PATHS = listOf("/auth/login", "/auth/signin", "/login", "/oauth/token")

    private fun isAuthCall(entry: ExecutionTraceEntry): Boolean {
        val url = entry.url ?: return false
        // When parsing fails the whole URL string is tested instead.
        val path = try { URI.create(url).path } catch (_: Exception) { url }
        return AUTH_PATHS.any { path.endsWith(it) }
    }

    // ─── JSON 판별 ───

    private fun hasJsonBody(entry: ExecutionTraceEntry): Boolean {
        val result = entry.result ?: return false
        val body = result["body"] ?: return false
        val bodyStr = body.jsonPrimitive.contentOrNull ?: return false
        // Only a string body whose first non-whitespace character is "{" or "[" counts as JSON.
        return bodyStr.trimStart().let { it.startsWith("{") || it.startsWith("[") }
    }

    // ─── Act 설명 생성 ───

    private fun buildActDescription(entry: ExecutionTraceEntry): String {
        // Missing method or URL still yields a description, e.g. "CALL unknown".
        val method = entry.method ?: "CALL"
        val url = entry.url ?: "unknown"
        val headers = entry.params["headers"]?.jsonObject
        // Only the presence of the header is used; the recorded token is never copied, and
        // parseAct later reads the placeholder back as header:Authorization "Bearer {auth_token}".
        val authHeader = headers?.get("Authorization")?.jsonPrimitive?.contentOrNull

        return buildString {
            append("$method $url")
            if (authHeader != null) {
                append(" with header Authorization: Bearer {auth_token}")
            }
        }
    }

    // ─── Step JSON 빌더 ───

    private fun buildStepJson(entry: ExecutionTraceEntry): JsonObject {
        return buildJsonObject {
            // The executor type is used verbatim as the step type.
            put("type", entry.executorType)
            putJsonObject("params") {
                // 문자열 파라미터의 샌드박스 절대 경로를 변수 형태로 되돌림
                for ((key, value) in entry.params) {
                    // Only top-level string values are rewritten; numbers, booleans and nested
                    // objects or arrays are copied unchanged.
                    if (value is JsonPrimitive && value.isString) {
                        put(key, deabsolutifyPath(value.content))
                    } else {
                        put(key, value)
                    }
                }
            }
        }
    }

    // ─── 경로 재환원 (deabsolutify) ───

    private fun deabsolutifyPath(value: String): String {
        // Each pattern below is anchored on this root, so paths outside the sandbox keep their
        // form apart from /tmp/.
        val root = SandboxManager.INSTANCE.sandboxRoot.toString()
        var result = value
        // The backslash stops Regex.replace reading $ as a group reference, so
        // <root>/shared/12/data/a.csv becomes $SOLTEMEX_DATA/a.csv.
        result = Regex("""$root/shared/\d+/data/""").replace(result, "\\\$SOLTEMEX_DATA/")
        result = Regex("""$root/shared/\d+/scripts/""").replace(result, "\\\$SOLTEMEX_SCRIPTS/")
        // The run id segment is matched as any non-slash text, so every run's output folder maps
        // to the same variable.
        result = Regex("""$root/shared/\d+/runs/[^/]+/output/""").replace(result, "\\\$SOLTEMEX_OUTPUT/")
        // The user directory name must be word characters only.
        result = Regex("""$root/home/\w+/projects/""").replace(result, "\\\$SOLTEMEX_PROJECTS/")
        // A plain substring replace, so "$" needs no escaping here and any "/tmp/" anywhere in the
        // value is rewritten.
        result = result.replace("/tmp/", "\$SOLTEMEX_TMP/")
        return result
    }
}
