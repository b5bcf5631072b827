package io.soltemex.execution.impl

/**
 * ============================================================
 * Llm Response - Block Output Format
 * ============================================================
 *
 * Llm Action 실행 결과.
 */
data class LlmResponse(
    /**
     * LLM이 생성한 응답
     */
    val content: String,

    /**
     * 응답 종료 사유
     */
    val finishReason: String,

    /**
     * Token 사용량
     */
    val usage: LlmUsage,

    /**
     * Tool use blocks from LLM response
     *
     * Empty if no tool calls in this response.
     */
    val toolUseBlocks: List<ToolUseBlock> = emptyList()
) {
    /** Whether this response contains tool_use blocks. */
    fun hasToolUse(): Boolean = toolUseBlocks.isNotEmpty()
}
