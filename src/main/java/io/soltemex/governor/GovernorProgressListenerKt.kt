/*
 * Sorts a user's intervention message into abort, status query or modify by asking an LLM for a
 * one-word completion. A missing provider, a blank prompt template, an unrecognized answer or any
 * exception all fall back to MODIFY. Also defines a token-stream reset signal constant.
 */
@file:JvmName("GovernorProgressListenerKt")

package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest

/** 토큰 스트리밍 버퍼 초기화 신호 */
const val TOKEN_STREAM_RESET = "\u0000RESET"

// =========================================================================
// Intervention Classification
// =========================================================================

suspend fun classifyInterventionByLlm(
    llm: LlmProvider?,
    model: String,
    message: String,
): InterventionType {
    if (llm == null) return InterventionType.MODIFY
    val template = GovernorPrompt.loadSection("cmd-agent-sections", "LLM_CLASSIFY_INTERVENTION")
    if (template.isBlank()) return InterventionType.MODIFY
    return try {
        // The message is cut to 500 characters, and temperature 0 with 10 max tokens keeps the
        // reply a short, deterministic label.
        val request = LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = "$template\n\nUser message: \"${message.take(500)}\"\n\nAnswer:",
            model = model,
            maxTokens = 10,
            params = mapOf("temperature" to "0"),
            timeoutMs = 10000,
            purpose = "CLASSIFY_INTERVENTION",
        )
        val response = llm.call(request)
        // Prefix matching after trim and uppercase means " abort." or "STATUS_QUERY" still match.
        val answer = response.content.trim().uppercase()
        when {
            answer.startsWith("ABORT") -> InterventionType.ABORT
            answer.startsWith("STATUS") -> InterventionType.STATUS_QUERY
            else -> InterventionType.MODIFY
        }
    } catch (e: Exception) {
        println("[INTERVENTION] classify failed: ${e.message} → MODIFY")
        InterventionType.MODIFY
    }
}
