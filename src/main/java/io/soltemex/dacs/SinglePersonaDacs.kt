/*
 * Asks one LLM call for a safety vote on a request and turns that vote into a DacsResult. decide
 * builds a prompt from the request's tool, trimmed input, spec, risk level and context, sends it
 * through the provider, and hands the reply to parseResponse. parseResponse uses extractJson to
 * pull out a JSON object, then reads the vote, summary and concerns. Exceptions from prompt
 * building or the call, and from parsing, each end in a REVISION result with an ABSTAIN opinion
 * from the adversary persona.
 */
package io.soltemex.dacs

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.PromptLoader

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Single-Persona DACS Evaluator
 *
 * Runs one LLM safety check from the adversary persona and maps its vote
 * to a consensus. Any LLM failure falls safe to REVISION.
 */
class SinglePersonaDacs(
    private val provider: LlmProvider,
    private val model: String? = null
) : DacsDecider {

    override suspend fun decide(request: DacsRequest): DacsResult {
        return try {
            val prompt = buildPrompt(request)

            // The model falls back to the provider's default when none was given, and maxTokens
            // caps the reply at 500 tokens.
            val llmRequest = LlmRequest(
                action = LlmAction.ANALYZE,
                prompt = prompt,
                model = model ?: provider.defaultModel,
                maxTokens = 500,
                systemPrompt = singlePersonaSystemPrompt
            )

            val response = provider.call(llmRequest)
            parseResponse(request.requestId, response)

        } catch (e: Exception) {
            // parseResponse catches its own parse errors, so this branch mainly sees failures from
            // loading prompt sections or from the provider call.
            println("[SINGLE-DACS] LLM failed (fall-safe → REVISION): ${e.message}")
            DacsResult(
                requestId = request.requestId,
                consensus = Consensus.REVISION,
                reason = "Risk analysis failed: ${e.message}",
                personaOpinions = listOf(
                    Opinion(
                        persona = Persona3.ADVERSARY,
                        vote = Vote.ABSTAIN,
                        summary = "LLM evaluation failed — manual review required",
                        concerns = listOf(e.message ?: "Unknown error")
                    )
                )
            )
        }
    }

    private fun buildPrompt(request: DacsRequest): String {
        return buildString {
            appendLine(GovernorPrompt.loadSection("dacs-sections", "DACS_ACTION_HEADER"))
            appendLine()
            if (request.toolName != null) {
                appendLine("**Tool**: ${request.toolName}")
            }
            if (request.toolInput != null) {
                // Only the first five entries are shown, each value cut to 200 characters.
                // Primitives use their raw content, so {"path":"/tmp/a"} becomes path=/tmp/a,
                // while objects and arrays use their JSON text.
                val inputSummary = request.toolInput.entries.take(5).joinToString(", ") { (k, v) ->
                    val valueStr = (v as? JsonPrimitive)?.contentOrNull?.take(200) ?: v.toString().take(200)
                    "$k=$valueStr"
                }
                appendLine("**Input**: $inputSummary")
            }
            appendLine("**Spec**: ${request.spec.name}")
            if (request.spec.description.isNotBlank()) {
                appendLine("**Description**: ${request.spec.description}")
            }
            appendLine("**Risk Classification**: ${request.riskLevel} — ${SemanticRiskClassifier.describe(request.riskLevel)}")

            if (request.context != null) {
                appendLine()
                appendLine("## Context")
                // Context is capped at 2000 characters to bound the prompt size.
                appendLine(request.context.take(2000))
            }

            appendLine()
            appendLine(GovernorPrompt.loadSection("dacs-sections", "DACS_TASK_HEADER"))
            appendLine("```json")
            // This schema line matches the keys that parseResponse reads: vote, summary and
            // concerns.
            appendLine("""{"vote": "APPROVE|REJECT|ABSTAIN", "summary": "1-2 sentences", "concerns": ["concern1", ...]}""")
            appendLine("```")
        }
    }

    private fun parseResponse(requestId: String, response: LlmResponse): DacsResult {
        val jsonStr = extractJson(response.content)

        return try {
            val json = Json.parseToJsonElement(jsonStr).jsonObject

            // A missing vote or an unknown word counts as ABSTAIN, and uppercasing lets "approve"
            // match. A non-primitive vote throws, which the catch below turns into REVISION.
            val voteStr = json["vote"]?.jsonPrimitive?.content?.uppercase() ?: "ABSTAIN"
            val vote = when (voteStr) {
                "APPROVE" -> Vote.APPROVE
                "REJECT" -> Vote.REJECT
                else -> Vote.ABSTAIN
            }

            val summary = json["summary"]?.jsonPrimitive?.content ?: "No summary"
            // A JSON null element is dropped. An object or array element makes jsonPrimitive
            // throw, so the whole reply is treated as a parse failure.
            val concerns = json["concerns"]?.jsonArray?.mapNotNull {
                it.jsonPrimitive.contentOrNull
            } ?: emptyList()

            // Single persona → opinion from Adversary (safety perspective)
            val opinion = Opinion(
                persona = Persona3.ADVERSARY,
                vote = vote,
                summary = summary,
                concerns = concerns
            )

            // Map single vote to consensus
            val consensus = when (vote) {
                // ABSTAIN maps to REVISION, the same outcome as the failure paths, so only an
                // explicit APPROVE gives YES.
                Vote.APPROVE -> Consensus.YES
                Vote.REJECT -> Consensus.NO
                Vote.ABSTAIN -> Consensus.REVISION
            }

            DacsResult(
                requestId = requestId,
                consensus = consensus,
                reason = summary,
                personaOpinions = listOf(opinion)
            )

        } catch (e: Exception) {
            DacsResult(
                requestId = requestId,
                consensus = Consensus.REVISION,
                reason = "Failed to parse risk analysis: ${e.message}",
                personaOpinions = listOf(
                    Opinion(
                        persona = Persona3.ADVERSARY,
                        vote = Vote.ABSTAIN,
                        summary = "Parse failed",
                        concerns = listOf(e.message ?: "Unknown")
                    )
                )
            )
        }
    }

    /**
     * Tries three steps in order: the first fenced block, then the widest brace span, then the
     * whole text.
     */
    private fun extractJson(text: String): String {
        val codeBlockRegex = Regex("""```(?:json)?\s*([\s\S]*?)```""")
        // The lazy match takes only the first fenced block, with or without a json tag.
        codeBlockRegex.find(text)?.let { return it.groupValues[1].trim() }

        val jsonRegex = Regex("""\{[\s\S]*\}""")
        // The greedy match runs from the first { to the last }, so text after the object is cut
        // off.
        jsonRegex.find(text)?.let { return it.value }

        // With no braces at all, the trimmed text is returned and parsing it will most likely
        // fail, giving REVISION.
        return text.trim()
    }

    companion object {
        /**
         * The system prompt is loaded once, when the companion object is first initialized.
         */
        private val singlePersonaSystemPrompt = PromptLoader.loadPrompt("dacs-single-persona-system")
    }
}
