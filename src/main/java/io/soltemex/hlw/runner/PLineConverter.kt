/*
 * Turns a workflow JSON into a Python script by asking an LLM. convert builds a system prompt from
 * fixed prompt sections plus an optional plugin catalog, and a user prompt from the workflow name,
 * an optional work order, the workflow JSON with every script_b64 value replaced, probe output and
 * failure hints. It sends both in one COMPLETE request and passes the reply text to
 * extractPythonCode. Only the provider and model are held between calls, and a null result means
 * no code could be found in the reply.
 */
package io.soltemex.hlw.runner

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.governor.GovernorPrompt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 워크플로우 JSON → Python 스크립트 변환기
 *
 * convert() 는 워크플로우 JSON, 작업 지시서, API 프로빙 결과, 실패 힌트를
 * 변환 LLM 프롬프트에 넣고 응답에서 Python 코드를 추출한다.
 */
class PLineConverter(
    private val llmProvider: LlmProvider,
    private val model: String = llmProvider.defaultModel
)
{

    /**
     * 워크플로우 JSON → Python 변환
     */
    suspend fun convert(
        workflowJson: String,
        workflowName: String,
        pluginCatalog: String? = null,
        /** 목적/명세 문서. null 또는 공백이면 생략, 최대 16000자까지 프롬프트에 넣는다 */
        workOrder: String? = null,
        /** API 프로빙 결과. null이거나 엔드포인트가 없으면 생략 */
        probeResult: ApiPreProber.ProbeResult? = null,
        /** 재변환 시 전달할 실패 힌트. null 또는 공백이면 생략 */
        failureHints: String? = null,
        /**
         * 사용자 출력 언어. 제공 시 스크립트가 쓰는 모든 가시 텍스트(llm.generate 요청 출력 포함)를
         * 이 언어로 쓰도록 프롬프트에 지시를 덧붙인다. null = 생략.
         */
        outputLanguage: String? = null
    ): String?
    {
        // The plugin catalog shapes only the system prompt; every per-run input goes into the user
        // prompt.
        val systemPrompt = buildSystemPrompt(pluginCatalog)
        var userPrompt = buildUserPrompt(workflowJson, workflowName, workOrder, probeResult, failureHints)
        // Added after the user prompt is built, so the language instruction follows the footer
        // section and ends the prompt.
        if (outputLanguage != null) {
            userPrompt += "\n\nOUTPUT LANGUAGE: $outputLanguage — every human-readable text the script " +
                "writes (report titles, headings, labels, and every llm.generate instruction's requested " +
                "output) must be in $outputLanguage.\n"
        }

        // The system and user prompts travel joined by a blank line in prompt, while the role
        // section is sent separately as systemPrompt; maxTokens of 16000 caps the reply length.
        val request = LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = "$systemPrompt\n\n$userPrompt",
            model = model,
            maxTokens = 16000,
            systemPrompt = GovernorPrompt.loadSection("pline-converter-sections", "PC_SYSTEM_ROLE"),
            perfTag = "HLW_PLINE_CONVERT",
            llmArea = "agent.workflow"
        )

        val response: LlmResponse = llmProvider.call(request)
        // A failing call propagates to the caller, since nothing here catches it.
        return extractPythonCode(response.content)
    }

    /**
     * 시스템 프롬프트 구성
     */
    private fun buildSystemPrompt(pluginCatalog: String?): String
    {
        // Sections are appended in a fixed order with a blank line between each, and the catalog
        // heading appears only when the catalog is non-blank.
        return buildString {
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_TITLE"))
            appendLine()
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_IMPORT_RULES"))
            appendLine()
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_NODE_CONVERSION_RULES"))
            appendLine()
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_API_RESPONSE_FORMAT"))
            appendLine()
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_MANDATORY_RULES"))
            appendLine()
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_TRANSFORM_RULES"))
            appendLine()
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_DECIDE_RULES"))
            appendLine()
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_EXTERNAL_LIBRARIES"))

            if (!pluginCatalog.isNullOrBlank())
            {
                appendLine()
                appendLine("## 사용 가능한 플러그인")
                appendLine(pluginCatalog)
            }

        }
    }

    /**
     * 유저 프롬프트 구성
     */
    private fun buildUserPrompt(
        workflowJson: String,
        workflowName: String,
        workOrder: String? = null,
        probeResult: ApiPreProber.ProbeResult? = null,
        failureHints: String? = null
    ): String
    {
        return buildString {
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_USER_PROMPT_HEADER"))
            appendLine()
            appendLine("워크플로우 이름: $workflowName")
            appendLine()

            // ── 작업 지시서(목적/명세) — 최대 16000자 ─────
            if (!workOrder.isNullOrBlank())
            {
                appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_USER_PROMPT_WORKORDER_HEADER"))
                // take(16000) cuts longer documents without notice, so a 20000-character work
                // order loses its last 4000 characters.
                appendLine(workOrder.take(16000))
                appendLine()
            }

            appendLine("```json")
            // script_b64 제거 후 최대 32000자
            val cleanedJson = stripScriptB64(workflowJson).take(32000)
            appendLine(cleanedJson)
            appendLine("```")
            appendLine()

            // ── API 프로빙 결과 주입 ─────────────
            if (probeResult != null && probeResult.endpoints.isNotEmpty())
            {
                appendLine()
                // Skipped when the probe found no endpoints, so an empty probe adds nothing to the
                // prompt.
                appendLine(ApiPreProber.formatForPrompt(probeResult))
            }

            // ── 재변환 시: 실패 힌트 ────
            if (!failureHints.isNullOrBlank())
            {
                appendLine()
                appendLine(failureHints)
            }

            // The footer is appended on every path, so it always ends the prompt that
            // buildUserPrompt returns.
            appendLine(GovernorPrompt.loadSection("pline-converter-sections", "PC_USER_PROMPT_FOOTER"))
        }
    }

    /**
     * 노드에서 script_b64 제거 (파싱 실패 시 원본 반환)
     */
    private fun stripScriptB64(json: String): String
    {
        return try
        {
            val root = Json.parseToJsonElement(json)
            val cleaned = stripScriptB64Element(root)
            // Re-encoding with prettyPrint changes the whitespace even when no script_b64 key
            // exists.
            Json { prettyPrint = true }.encodeToString(JsonElement.serializer(), cleaned)
        }
        catch (_: Exception)
        {
            // Any exception, such as invalid JSON, returns the input unchanged rather than failing
            // the conversion.
            json
        }
    }

    /**
     * Rebuilds the tree recursively, so a script_b64 key at any depth, including inside objects
     * nested in arrays, gets its value replaced by the placeholder whatever its type; primitives
     * and nulls come back as they are.
     */
    private fun stripScriptB64Element(element: JsonElement): JsonElement
    {
        return when (element)
        {
            is JsonObject ->
            {
                val mapped = element.entries.associate { (key, value) ->
                    key to if (key == "script_b64")
                    {
                        JsonPrimitive("[stripped — use node description instead]")
                    }
                    else
                    {
                        stripScriptB64Element(value)
                    }
                }
                JsonObject(mapped)
            }
            is JsonArray ->
                JsonArray(element.map { stripScriptB64Element(it) })
            else -> element
        }
    }

    companion object
    {
        /**
         * LLM 응답에서 Python 코드 블록 추출
         */
        fun extractPythonCode(response: String): String?
        {
            // ```python ... ``` 패턴
            val pattern = Regex("```python\\s*\\n([\\s\\S]*?)\\n```")
            // The first python-tagged block wins, and the lazy group stops at the first closing
            // fence that starts on its own line, so "```python\nx=1\n```" gives "x=1".
            val match = pattern.find(response)
            if (match != null)
            {
                return match.groupValues[1].trim()
            }

            // ``` ... ``` 패턴 (언어 미지정)
            val pattern2 = Regex("```\\s*\\n([\\s\\S]*?)\\n```")
            // Reached only without a python-tagged block; the opening fence must be followed by
            // optional whitespace and a newline, so a block tagged with another language does not
            // match at its own opening fence.
            val match2 = pattern2.find(response)
            if (match2 != null)
            {
                return match2.groupValues[1].trim()
            }

            // 코드 블록 없으면 전체가 코드일 수 있음
            if (response.trim().startsWith("from ") || response.trim().startsWith("import ") || response.trim().startsWith("#"))
            {
                // A reply with no fences is taken whole only when its trimmed text starts with
                // "from ", "import " or "#".
                return response.trim()
            }

            // Any other reply yields null, which convert returns to its caller.
            return null
        }
    }
}
