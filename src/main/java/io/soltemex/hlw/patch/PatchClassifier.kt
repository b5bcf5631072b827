package io.soltemex.hlw.patch

import io.soltemex.governor.GovernorPrompt
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ============================================================================
// PatchClassifier — LLM2 패치 등급 분류기
// 2-Tier 처리:
//   1차: 패턴 매칭 (LLM 0회)
//   2차: LLM 1회 호출
// ============================================================================

/**
 * 사용자 패치 요청을 적절한 [PatchTier] 로 분류하고 대상 노드를 식별한다.
 *
 * 2-Tier:
 * 1. [classifyByRules] — 패턴 매칭(LLM 0회) → 결과가 있으면 즉시 반환
 * 2. [buildClassificationPrompt] + LLM 호출 → [parseClassificationResponse] → 반환
 *
 * 분류 결과는 [PatchClassification] 으로 [PatchTier] + 대상 노드 ID 들을 제공한다.
 */
object PatchClassifier {

    /**
     * 패턴 매칭 (1차). LLM 0회 호출.
     *
     * 현재는 항상 null을 반환하여 LLM 2차 분류로 위임한다.
     */
    fun classifyByRules(workflow: HlwWorkflow, userRequest: String): PatchClassification? = null

    /**
     * LLM 분류용 프롬프트 생성.
     *
     * 응답 형식 (JSON):
     * `{"tier":"NODE|INSERT|DELETE|STRUCTURAL|FULL|NONE","targetNodeIds":["..."],"afterNodeId":"...","reason":"..."}`
     *
     * INSERT 등급은 afterNodeId 로 삽입 위치를 지정한다.
     */
    fun buildClassificationPrompt(workflow: HlwWorkflow, userRequest: String): String {
        val sb = StringBuilder()

        sb.appendLine(GovernorPrompt.loadSection("patch-classifier-sections", "PC_INTRO"))
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("patch-classifier-sections", "PC_NODE_LIST_HEADER"))
        // Numbers are 1-based in depth-first order, with a Repeat listed before its body: [A,
        // Repeat R{B, C}, D] gives #1 A, #2 R, #3 B, #4 C, #5 D.
        allNodes(workflow.nodes).forEachIndexed { index, node ->
            val desc = node.description.take(80)
            sb.appendLine("- #${index + 1} ${node.id} (${node.type.name}): $desc")
        }
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("patch-classifier-sections", "PC_REQUEST_HEADER"))
        sb.appendLine(userRequest)
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("patch-classifier-sections", "PC_CRITERIA"))
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("patch-classifier-sections", "PC_EXAMPLES"))
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("patch-classifier-sections", "PC_INDIRECT"))
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("patch-classifier-sections", "PC_NODE_ID_RULES"))
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("patch-classifier-sections", "PC_NUMBER_PRIORITY"))
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("patch-classifier-sections", "PC_RESPONSE_FORMAT"))
        // The NONE definition and the JSON template go last, after every loaded section.
        sb.appendLine("NONE = the message asks for no change to this workflow (it asks to run it, confirms, or asks a question).")
        sb.appendLine("{\"tier\":\"NODE|INSERT|DELETE|STRUCTURAL|FULL|NONE\",\"targetNodeIds\":[\"영향받는 노드 ID (위 목록의 id)\"],\"afterNodeId\":\"삽입 위치 노드 ID (INSERT 전용)\",\"reason\":\"한줄 근거\"}")

        return sb.toString()
    }

    /**
     * LLM 분류 응답 파싱. 파싱 실패 시 null.
     *
     * 응답에서 첫 최상위 `{...}` 블록을 추출하여 [PatchClassification] 으로 변환.
     */
    fun parseClassificationResponse(response: String): PatchClassification? {
        return try {
            val json = Json { ignoreUnknownKeys = true }

            val jsonStr = extractTopLevelJson(response) ?: return null

            // 파싱
            val element = json.parseToJsonElement(jsonStr) as? JsonObject ?: return null
            val tierStr = (element["tier"] as? JsonPrimitive)?.content ?: return null
            // The tier is matched without regard to case.
            val tier = when (tierStr.uppercase()) {
                "NODE" -> PatchTier.NODE
                "INSERT" -> PatchTier.INSERT
                "DELETE" -> PatchTier.DELETE
                "STRUCTURAL" -> PatchTier.STRUCTURAL
                "FULL" -> PatchTier.FULL
                "NONE" -> PatchTier.NONE
                else -> PatchTier.NODE // unknown → conservative NODE
            }
            // If targetNodeIds is missing or not an array, the list is empty. Entries that are not
            // primitives are dropped.
            val targetNodeIds = (element["targetNodeIds"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?: emptyList()
            val reason = (element["reason"] as? JsonPrimitive)?.content ?: ""
            val afterNodeId = (element["afterNodeId"] as? JsonPrimitive)?.content

            // directPatch is never set here, so it stays null.
            PatchClassification(tier, targetNodeIds, reason, afterNodeId = afterNodeId)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 응답에서 첫 최상위 `{...}` 블록을 추출한다. 없으면 null.
     */
    private fun extractTopLevelJson(response: String): String? {
        // Markdown 코드블록 제거
        val trimmed = response.trim()
        val codeBlockStripped = trimmed
            .removePrefix("```json")
            .removePrefix("```JSON")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()

        // 코드블록 제거 후 맨 앞이 '{'가 아니면 응답 전체에서 첫 '{'를 쓴다.
        // brace 카운팅은 문자열 리터럴 안의 괄호를 무시해야 정확하다 — 값에 '}'가 들어가면
        // naive 카운팅이 일찍 닫혀 잘린 JSON을 파싱하게 된다.
        val source = if (codeBlockStripped.startsWith("{")) codeBlockStripped else trimmed
        // When the fence-stripped text does not start with '{', the scan runs over the unstripped
        // response, so fence characters before the brace are skipped.
        val braceStart = source.indexOf('{')
        if (braceStart == -1) return null
        var depth = 0
        var inString = false
        var escaped = false
        var braceEnd = -1
        // Braces inside string literals are skipped, so for `ok {"reason":"a}b","tier":"NODE"}
        // done` the scan ends at the last brace and returns the whole object, not `{"reason":"a}`.
        for (i in braceStart until source.length) {
            val ch = source[i]
            if (escaped) { escaped = false; continue }
            // A backslash escapes the next character only inside a string, so `\"` does not end
            // the string.
            if (ch == '\\' && inString) { escaped = true; continue }
            if (ch == '"') { inString = !inString; continue }
            if (inString) continue
            if (ch == '{') depth++
            else if (ch == '}') { depth--; if (depth == 0) { braceEnd = i; break } }
        }
        // Unbalanced braces, such as a truncated response, yield null rather than a partial
        // object.
        if (braceEnd == -1) return null
        return source.substring(braceStart, braceEnd + 1)
    }

    /**
     * 인증 관련(login/auth/password) 패턴을 가진 첫 Act 노드의 id.
     */
    private fun findCredentialNode(workflow: HlwWorkflow): String? {
        return allNodes(workflow.nodes)
            .filterIsInstance<HlwNode.Act>()
            .firstOrNull { act ->
                act.step?.toString()?.let {
                    // Matching is case-sensitive, so "Login" or "AUTH" do not match.
                    it.contains("login") || it.contains("auth") || it.contains("password")
                } == true
                    || act.id.contains("login")
                    || act.id.contains("auth")
            }
            ?.id
    }

    /** URL 파라미터를 가진 Act 노드. */
    private fun findActNodeWithUrl(workflow: HlwWorkflow): String? {
        return allNodes(workflow.nodes)
            .filterIsInstance<HlwNode.Act>()
            .firstOrNull { act -> act.step?.containsKey("url") == true }
            ?.id
    }

    /** timeoutMs 파라미터를 가진 Act 노드. */
    private fun findActNodeWithTimeout(workflow: HlwWorkflow): String? {
        return allNodes(workflow.nodes)
            .filterIsInstance<HlwNode.Act>()
            .firstOrNull { act -> act.step?.containsKey("timeoutMs") == true }
            ?.id
    }

    /**
     * 워크플로우에서 모든 노드 수집 — Repeat body 안의 노드까지 포함.
     */
    private fun allNodes(nodes: List<HlwNode>): List<HlwNode> = nodes.flatMap { node ->
        when (node) {
            is HlwNode.Repeat -> listOf(node) + allNodes(node.body)
            else -> listOf(node)
        }
    }
}
