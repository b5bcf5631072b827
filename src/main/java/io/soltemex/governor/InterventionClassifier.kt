package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest

/**
 * Reset marker string (NUL-prefixed so it cannot collide with ordinary text).
 */
const val RESET_MARKER: String = "\u0000RESET"

/**
 * Intervention Classifier
 *
 * ## 역할
 * 진행 중 들어온 사용자 메시지를:
 * - MODIFY: 작업 변경 지시
 * - STATUS_QUERY: 진행 상황 질문
 * - ABORT: 취소 지시
 *
 * 중 하나로 분류. LLM 호출로 판단.
 *
 * ## MISS 처리 정책
 * 프로바이더 부재, 프롬프트 부재, 호출/파싱 실패 시 **MODIFY default**.
 *
 * @param provider LLM 프로바이더
 * @param model LLM 모델
 * @param userMessage 분류 대상 사용자 메시지
 * @return InterventionKind
 */
suspend fun classifyIntervention(
    provider: LlmProvider?,
    model: String,
    userMessage: String
): InterventionKind {
    if (provider == null) return InterventionKind.MODIFY

    // 프롬프트는 GovernorPrompt(cmd-agent-sections → LLM_CLASSIFY_INTERVENTION)에서 로드. 비어 있으면 MODIFY default.
    val systemPrompt = GovernorPrompt.loadSection("cmd-agent-sections", "LLM_CLASSIFY_INTERVENTION")
    if (systemPrompt.isBlank()) return InterventionKind.MODIFY

    return try {
        // Only the first 500 characters are sent, which bounds the prompt. The trailing "Answer:"
        // invites a one-word reply.
        val prompt = "$systemPrompt\n\nUser message: \"${userMessage.take(500)}\"\n\nAnswer:"

        // Ten tokens at temperature 0 leave room for little more than the label. The prefix checks
        // below tolerate trailing words.
        val request = LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = prompt,
            model = model,
            maxTokens = 10,
            params = mapOf("temperature" to "0"),
            timeoutMs = 10_000,
            purpose = "CLASSIFY_INTERVENTION"
        )

        val response = provider.call(request)
        val answer = response.content.trim().uppercase()

        // An empty or unrecognised reply falls through to MODIFY, matching the fallbacks for a
        // missing provider or prompt.
        when {
            answer.startsWith("ABORT") -> InterventionKind.ABORT
            answer.startsWith("STATUS") -> InterventionKind.STATUS_QUERY
            else -> InterventionKind.MODIFY  // MODIFY 또는 불확실 → MODIFY default
        }
    } catch (e: Exception) {
        println("[INTERVENTION] classify failed: ${e.message} → MODIFY")
        InterventionKind.MODIFY
    }
}
