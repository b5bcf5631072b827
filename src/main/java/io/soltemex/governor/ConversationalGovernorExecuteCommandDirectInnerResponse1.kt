/*
 * Sends one command turn to the LLM provider while a child coroutine reports progress, and returns
 * the provider's response. The provider is first unwrapped through its caching and retrying layers
 * so that OpenAI tool definitions are attached only when OpenAI is the real backend. Native tool
 * calls in an OpenAI reply are then turned into marker text on the content. The progress job is
 * cancelled in the finally block, so it stops whether the call succeeds or throws.
 */
package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.execution.impl.OpenAIProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private suspend fun ConversationalGovernor.executeCommandDirectInnerResponse(
    provider: LlmProvider,
    session: ChatSession,
    userMessage: String,
    imageAttachments: List<LlmImage>,
    apiKey: String,
    endpoint: String?,
    model: String?,
    progressStage: String,
    progressTitle: String,
    progressLabel: String,
    attempt: Int,
    effectiveTimeoutMs: Long,
): LlmResponse = coroutineScope {
    // Progress reporting runs beside the provider call, and runCatching stops a failure in
    // runProgressJob from failing the shared scope.
    val progressJob = launch {
        runCatching { runProgressJob(effectiveTimeoutMs, session, progressStage, progressTitle, progressLabel, attempt) }
    }
    try {
        // OpenAI인 경우에만 tool defs 제공 — 다른 provider는 marker 모드 그대로.
        // 래퍼 provider 체인을 끝까지 풀어 실제 provider를 확인.
        val unwrapped = generateSequence(provider) { (it as? CachingLlmProvider)?.base ?: (it as? RetryingLlmProvider)?.base }
            .last()
        val isOpenAI = unwrapped is OpenAIProvider
        val toolDefs = if (!isOpenAI) null else openAiTools(session.store.workspace != null)
        // PROJECT_INIT skips detection; otherwise a detected build tool marks a coding task, and a
        // detection exception counts as not coding.
        val isCodingTask = session.draftSpec.taskType == TaskType.PROJECT_INIT ||
            try {
                detectProject(session.workspacePath)?.buildTool != null
            } catch (e: Exception) {
                false
            }
        val dynamicMaxSteps = if (isCodingTask) 70 else 60
        if (attempt == 1) println("[CMD-AGENT] dynamic maxAgentSteps=$dynamicMaxSteps (isCodingTask=$isCodingTask, webSearchHeavy=true, taskType=${session.draftSpec.taskType})")
        val request = LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = userMessage,
            systemPrompt = buildCommandSystemPrompt(null, provider),
            maxTokens = 8000,
            parameters = mapOf("stop" to stopSequences()),
            images = imageAttachments + session.store.pendingImages,
            apiKey = apiKey,
            endpoint = endpoint,
            model = model,
            // 작업 유형에 따라 동적으로 결정
            maxAgentSteps = dynamicMaxSteps,
            tools = toolDefs,
            toolChoice = if (toolDefs != null) "auto" else null,
            traceId = "CMD_AGENT_T$attempt",
            sessionId = commandKey(session),
        )
        val response = provider.call(request)
        // OpenAI native tool_calls 는 marker 텍스트로 변환해 content 에 붙인다.
        if (isOpenAI && response.hasToolUse()) {
            val markers = toolCallMarker(response.toolUseBlocks, session)
            println("[OPENAI-TOOL→MARKER] ${response.toolUseBlocks.size} tool_calls converted: ${markers.take(120)}")
            // Blank content is replaced by the markers alone; otherwise the markers follow after a
            // blank line.
            response.copy(content = if (response.content.isBlank()) markers else response.content + "\n\n" + markers)
        } else response
    } finally { progressJob.cancel() }
}
