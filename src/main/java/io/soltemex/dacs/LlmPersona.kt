/*
 * Shared body of a persona that decides with one LLM call: evaluate builds a prompt, calls the
 * provider, and parses the reply into a PersonaOpinion. An exception from the call or from loading
 * the prompt section returns an ABSTAIN opinion that carries the message, and parseOpinion catches
 * its own failures the same way. Subclasses supply only the type and the two prompt texts.
 */
package io.soltemex.dacs

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.Spec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * LlmPersona — LLM 한 번 호출로 판단하는 DACS 페르소나의 공통 부분
 *
 * 하위 클래스가 [type], [systemPrompt], [perspective]를 정한다. 응답은 JSON
 * `{"vote", "summary", "concerns"}`로 읽고, 호출이나 파싱이 실패하면 ABSTAIN (fail-safe).
 */
abstract class LlmPersona(
    protected val provider: LlmProvider,
    protected val model: String? = null,
    protected val maxTokens: Int = 1000
) : Persona {

    abstract val systemPrompt: String

    abstract val perspective: String

    /**
     * The persona's own model wins over the provider default. perfTag includes the persona type,
     * so a REVIEWER persona reports as DACS_REVIEWER.
     */
    override suspend fun evaluate(spec: Spec, context: String?): PersonaOpinion {
        return try {
            val response = provider.call(
                LlmRequest(
                    action = LlmAction.ANALYZE,
                    prompt = buildPrompt(spec, context),
                    model = model ?: provider.defaultModel,
                    maxTokens = maxTokens,
                    systemPrompt = systemPrompt,
                    perfTag = "DACS_${type.name}"
                )
            )
            parseOpinion(response.content)
        } catch (e: Exception) {
            println("[DACS-${type.name}] LLM failed (fail-safe → ABSTAIN): ${e.message}")
            PersonaOpinion(type, Vote.ABSTAIN, "LLM evaluation failed — manual review required",
                listOf(e.message ?: "Unknown error"))
        }
    }

    /**
     * Context is cut to its first 2000 characters, and the description line is left out when it is
     * blank. The prompt ends with the JSON shape that parseOpinion reads.
     */
    private fun buildPrompt(spec: Spec, context: String?): String = buildString {
        appendLine(perspective)
        appendLine()
        appendLine("**Spec**: ${spec.name}")
        if (spec.description.isNotBlank()) appendLine("**Description**: ${spec.description}")
        context?.let {
            appendLine()
            appendLine("## Context")
            appendLine(it.take(2000))
        }
        appendLine()
        appendLine(GovernorPrompt.loadSection("dacs-sections", "DACS_TASK_HEADER"))
        appendLine("```json")
        appendLine("""{"vote": "APPROVE|REJECT|ABSTAIN", "summary": "1-2 sentences", "concerns": ["concern1", ...]}""")
        appendLine("```")
    }

    /**
     * Cuts from the first '{' to the last '}', so prose or code fences around the JSON are
     * ignored; without such a pair, the whole text is parsed. The vote is matched ignoring case,
     * and anything other than APPROVE or REJECT, including a missing vote, counts as ABSTAIN.
     * Example: 'Sure: {"vote":"reject","summary":"x"}' gives REJECT with summary x and no
     * concerns. Invalid JSON or a non-object lands in the catch.
     */
    private fun parseOpinion(content: String): PersonaOpinion = try {
        val start = content.indexOf('{')
        val end = content.lastIndexOf('}')
        val json = Json.parseToJsonElement(if (start >= 0 && end > start) content.substring(start, end + 1) else content)
            .jsonObject
        val vote = when (json["vote"]?.jsonPrimitive?.contentOrNull?.uppercase()) {
            "APPROVE" -> Vote.APPROVE
            "REJECT" -> Vote.REJECT
            else -> Vote.ABSTAIN
        }
        PersonaOpinion(
            persona = type,
            vote = vote,
            summary = json["summary"]?.jsonPrimitive?.contentOrNull ?: "No summary",
            concerns = json["concerns"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        )
    } catch (e: Exception) {
        PersonaOpinion(type, Vote.ABSTAIN, "Parse failed", listOf(e.message ?: "Unknown"))
    }
}
