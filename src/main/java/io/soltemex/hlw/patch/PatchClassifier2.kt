/*
 * Builds a text prompt that asks an LLM to sort a change request into a patch tier, and turns the
 * model's JSON reply into a PatchClassification2. buildPrompt joins sections loaded from
 * GovernorPrompt with a numbered list of every node, including nodes nested in Repeat bodies, plus
 * the request itself. parseResponse pulls the first balanced JSON object out of the reply and
 * reads the tier, target IDs, insert anchor and reason from it. The object keeps no state, so its
 * calls can run in any order.
 */
package io.soltemex.hlw.patch

import io.soltemex.governor.GovernorPrompt
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object PatchClassifier2 {

    /**
     * 규칙 기반 사전 분류.
     * 현재 적용되는 규칙이 없으므로 항상 null을 반환해 LLM 분류로 넘긴다.
     */
    fun classify(workflow: HlwWorkflow, message: String): PatchClassification2? {
        return null
    }

    /**
     * LLM 분류 프롬프트 생성.
     */
    fun buildPrompt(workflow: HlwWorkflow, request: String): String = buildString {
        append(GovernorPrompt.loadSection("patch-classifier-sections", "PC_INTRO"))
        append("\n")
        append("\n")

        append(GovernorPrompt.loadSection("patch-classifier-sections", "PC_NODE_LIST_HEADER"))
        append("\n")
        // Numbers are 1-based and follow the flattened order, where a Repeat comes before its
        // body. For example, node x followed by Repeat r1 with body [a] lists as #1 x, #2 r1, #3
        // a.
        workflow.nodes.flattenNodes().forEachIndexed { idx, node ->
            append("- #${idx + 1} ${node.id} (${node.type.name}): ${node.description.take(80)}")
            append("\n")
        }
        append("\n")

        append(GovernorPrompt.loadSection("patch-classifier-sections", "PC_REQUEST_HEADER"))
        append("\n")
        append(request)
        append("\n")
        append("\n")

        append(GovernorPrompt.loadSection("patch-classifier-sections", "PC_CRITERIA"))
        append("\n")
        append("\n")

        append(GovernorPrompt.loadSection("patch-classifier-sections", "PC_EXAMPLES"))
        append("\n")
        append("\n")

        append(GovernorPrompt.loadSection("patch-classifier-sections", "PC_INDIRECT"))
        append("\n")
        append("\n")

        append(GovernorPrompt.loadSection("patch-classifier-sections", "PC_NODE_ID_RULES"))
        append("\n")
        append("\n")

        append(GovernorPrompt.loadSection("patch-classifier-sections", "PC_NUMBER_PRIORITY"))
        append("\n")
        append("\n")

        append(GovernorPrompt.loadSection("patch-classifier-sections", "PC_RESPONSE_FORMAT"))
        append("\n")
        append("NONE = the message asks for no change to this workflow (it asks to run it, confirms, or asks a question).")
        append("\n")
        // This skeleton fixes the key names that parseResponse reads, so renaming a key here means
        // changing the lookups there too.
        append("{\"tier\":\"NODE|INSERT|DELETE|STRUCTURAL|FULL|NONE\",\"targetNodeIds\":[\"영향받는 노드 ID (위 목록의 id)\"],\"afterNodeId\":\"삽입 위치 노드 ID (INSERT 전용)\",\"reason\":\"한줄 근거\"}")
        append("\n")
    }

    /**
     * LLM 응답 파싱 — 실패 시 null 반환.
     * 알 수 없는 tier 값은 NODE로 처리한다.
     */
    fun parseResponse(response: String): PatchClassification2? {
        return try {
            val json = Json {
                ignoreUnknownKeys = true
            }
            // The reply may wrap the JSON in prose or code fences, and without a complete object
            // the result is null.
            val jsonText = extractJsonObject(response) ?: return null

            val jsonObj = json.parseToJsonElement(jsonText) as? JsonObject ?: return null
            // A missing or non-primitive tier gives null rather than a default. A numeric tier
            // such as 3 yields the content "3" and falls to the else branch.
            val tierStr = (jsonObj["tier"] as? JsonPrimitive)?.content ?: return null
            // Upper-casing lets a reply like "insert" still map to INSERT.
            val tier = when (tierStr.uppercase()) {
                "NONE" -> PatchTier2.NONE
                "NODE" -> PatchTier2.NODE
                "INSERT" -> PatchTier2.INSERT
                "DELETE" -> PatchTier2.DELETE
                "STRUCTURAL" -> PatchTier2.STRUCTURAL
                "FULL" -> PatchTier2.FULL
                else -> PatchTier2.NODE
            }
            // Array entries that are not primitives are dropped, and a missing array gives an
            // empty list.
            val targetNodeIds = (jsonObj["targetNodeIds"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
            val reason = (jsonObj["reason"] as? JsonPrimitive)?.content ?: ""
            val afterNodeId = (jsonObj["afterNodeId"] as? JsonPrimitive)?.content

            PatchClassification2(
                tier = tier,
                targetNodeIds = targetNodeIds,
                reason = reason,
                afterNodeId = afterNodeId
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * LLM 응답 텍스트에서 첫 번째 balanced JSON 객체 추출.
     */
    private fun extractJsonObject(text: String): String? {
        // Only a leading fence and a trailing fence are removed. "```json\n{...}\n```" becomes
        // "{...}".
        val stripped = text.trim()
            .removePrefix("```json")
            .removePrefix("```JSON")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        // If the stripped text does not start with a brace, the search falls back to the raw
        // trimmed text, so JSON after leading prose is still found.
        val searchText = if (stripped.startsWith("{")) stripped else text.trim()

        val startIdx = searchText.indexOf('{')
        if (startIdx == -1) return null

        var depth = 0
        var inString = false
        var escaped = false

        // Braces inside quoted strings are not counted. A backslash escape is honoured only inside
        // a string. For {"a":"}"} the quoted } is skipped, and the whole object is returned when
        // depth returns to 0 at the last brace.
        for (i in startIdx until searchText.length) {
            val c = searchText[i]

            if (escaped) { escaped = false; continue }
            if (c == '\\' && inString) { escaped = true; continue }
            if (c == '"') { inString = !inString; continue }
            if (inString) continue

            when (c) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) {
                        return searchText.substring(startIdx, i + 1)
                    }
                }
            }
        }

        // A truncated reply whose braces never balance reaches this point and yields null.
        return null
    }

    /**
     * 첫 번째 로그인/인증 관련 Act 노드 찾기.
     */
    private fun findFirstNonAuthActId(workflow: HlwWorkflow): String? {
        return workflow.nodes.flattenNodes()
            .filterIsInstance<HlwNode.Act>()
            .firstOrNull { act ->
                (act.step?.toString()?.let {
                    // These matches are case-sensitive and run against the step's string form, so
                    // "Login" would not match.
                    it.contains("login") || it.contains("auth") || it.contains("password")
                } ?: false) ||
                act.id.contains("login") ||
                act.id.contains("auth")
            }
            ?.id
    }

    /**
     * 첫 번째 url 파라미터를 가진 Act 노드 찾기.
     */
    private fun findFirstUrlActId(workflow: HlwWorkflow): String? {
        return workflow.nodes.flattenNodes()
            .filterIsInstance<HlwNode.Act>()
            .firstOrNull { act ->
                act.step?.containsKey("url") ?: false
            }
            ?.id
    }

    /**
     * 첫 번째 timeoutMs 파라미터를 가진 Act 노드 찾기.
     */
    private fun findFirstTimeoutActId(workflow: HlwWorkflow): String? {
        return workflow.nodes.flattenNodes()
            .filterIsInstance<HlwNode.Act>()
            .firstOrNull { act ->
                act.step?.containsKey("timeoutMs") ?: false
            }
            ?.id
    }

    /**
     * Repeat 컨테이너를 평탄화 후 리스트 반환.
     */
    private fun List<HlwNode>.flattenNodes(): List<HlwNode> = buildList {
        for (node in this@flattenNodes) {
            add(node)
            // Recursion goes depth-first, so Repeats nested at any depth are expanded in place
            // after their parent.
            if (node is HlwNode.Repeat) addAll(node.body.flattenNodes())
        }
    }
}
