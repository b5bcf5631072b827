package io.soltemex.dacs

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.PromptResource

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Single-Persona DACS — 단일 ADVERSARY 페르소나로 LLM 한 번 호출해 위험을 평가한다.
 *
 * 시스템 프롬프트는 정적(SYSTEM_PROMPT)이고 가변 변수는 user 메시지에만 들어간다.
 * LLM 호출이나 파싱이 실패하면 REVISION으로 떨어진다(fail-safe).
 */
class SinglePersonaDACS(
    private val provider: LlmProvider,
    private val model: String? = null
) : DACS {

    override suspend fun evaluate(request: DACSRequest): DACSResult {
        // Failures in prompt building or the provider call land here. Parse failures are caught
        // inside parseResponse.
        return try {
            val prompt = buildPrompt(request)
            val response = provider.call(
                LlmRequest(
                    action = LlmAction.ANALYZE,
                    query = prompt,
                    model = model ?: provider.getDefaultModel(),
                    maxTokens = 500,
                    systemPrompt = SYSTEM_PROMPT
                )
            )
            parseResponse(request.requestId, response)
        } catch (e: Exception) {
            println("[SINGLE-DACS] LLM failed (fall-safe → REVISION): ${e.message}")
            DACSResult(
                requestId = request.requestId,
                consensus = Consensus.REVISION,
                reason = "Risk analysis failed: ${e.message}",
                opinions = listOf(
                    PersonaOpinion(
                        personaType = PersonaType.ADVERSARY,
                        vote = Vote.ABSTAIN,
                        summary = "LLM evaluation failed — manual review required",
                        concerns = listOf(e.message ?: "Unknown error")
                    )
                )
            )
        }
    }

    private fun buildPrompt(request: DACSRequest): String = buildString {
        // 정적 prefix (가변 없음)
        append(GovernorPrompt.loadSection("dacs-sections", "DACS_ACTION_HEADER"))
        appendLine()
        appendLine()

        // 가변 action 데이터
        request.toolName?.let { appendLine("**Tool**: $it") }
        request.toolInput?.let { input ->
            val inputSummary = input.entries.take(5).joinToString(", ") { "${it.key}=${it.value}" }
            appendLine("**Input**: $inputSummary")
        }
        appendLine("**Spec**: ${request.spec.name}")
        if (request.spec.description.isNotBlank()) {
            appendLine("**Description**: ${request.spec.description}")
        }
        // 위험 등급 + 의미 서술
        val riskDesc = SemanticRiskClassifier.describe(request.riskLevel)
        appendLine("**Risk Classification**: ${request.riskLevel} — $riskDesc")
        request.context?.let { ctx ->
            appendLine()
            appendLine("## Context")
            // Context is capped at 2000 characters.
            appendLine(ctx.take(2000))
        }

        // 정적 task 헤더
        appendLine()
        appendLine(GovernorPrompt.loadSection("dacs-sections", "DACS_TASK_HEADER"))
        appendLine("```json")
        // The three keys here must match the ones parseResponse reads.
        appendLine("""{"vote": "APPROVE|REJECT|ABSTAIN", "summary": "1-2 sentences", "concerns": ["concern1", ...]}""")
        appendLine("```")
    }

    private fun parseResponse(requestId: String, response: LlmResponse): DACSResult {
        val content = response.content
        val jsonStr = extractJson(content)

        return try {
            val json = Json.parseToJsonElement(jsonStr).jsonObject
            // The vote is upper-cased, so "approve" counts. A missing or unknown vote becomes
            // ABSTAIN, which maps to REVISION.
            val voteStr = json["vote"]?.jsonPrimitive?.content?.uppercase() ?: "ABSTAIN"
            val vote = when (voteStr) {
                "APPROVE" -> Vote.APPROVE
                "REJECT" -> Vote.REJECT
                else -> Vote.ABSTAIN
            }
            val summary = json["summary"]?.jsonPrimitive?.content ?: "No summary"
            // Null entries are dropped. An object or array entry makes jsonPrimitive throw, and
            // the whole result falls to the parse-failure REVISION.
            val concerns = json["concerns"]?.jsonArray
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList()

            val opinion = PersonaOpinion(
                personaType = PersonaType.ADVERSARY,
                vote = vote,
                summary = summary,
                concerns = concerns
            )

            // Only an explicit APPROVE gives YES. Anything uncertain goes to REVISION, never YES.
            val consensus = when (vote) {
                Vote.APPROVE -> Consensus.YES
                Vote.REJECT -> Consensus.NO
                Vote.ABSTAIN -> Consensus.REVISION
            }

            DACSResult(
                requestId = requestId,
                consensus = consensus,
                reason = summary,
                opinions = listOf(opinion)
            )
        } catch (e: Exception) {
            DACSResult(
                requestId = requestId,
                consensus = Consensus.REVISION,
                reason = "Failed to parse risk analysis: ${e.message}",
                opinions = listOf(
                    PersonaOpinion(
                        personaType = PersonaType.ADVERSARY,
                        vote = Vote.ABSTAIN,
                        summary = "Parse failed",
                        concerns = listOf(e.message ?: "Unknown")
                    )
                )
            )
        }
    }

    private fun extractJson(text: String): String {
        // Takes the first fenced block, with or without a json tag. The lazy match stops at the
        // first closing fence, so "```json {...} ``` more" yields only "{...}".
        val jsonBlock = Regex("""```(?:json)?\s*([\s\S]*?)```""").find(text)
        if (jsonBlock != null) return jsonBlock.groupValues[1].trim()
        // Greedy match from the first "{" to the last "}". Any prose before or after is dropped,
        // but stray braces in that prose are kept and make parsing fail.
        val braceMatch = Regex("\\{[\\s\\S]*\\}").find(text)
        if (braceMatch != null) return braceMatch.value
        return text.trim()
    }

    companion object {
        /**
         * Loaded once and kept static, so request data goes only into the user message.
         */
        private val SYSTEM_PROMPT: String = PromptResource.load("dacs-single-persona-system")
    }
}
