package io.soltemex.execution.impl

/**
 * Every payload field is optional, and toolResultIsError is false unless set.
 */
data class LlmMessage(
    val role: String,
    val content: String? = null,    // text content
    val toolUseBlocks: List<ToolUseBlock>? = null,  // tool_use blocks
    val toolResultId: String? = null,       // tool_result block ID
    val toolResultContent: String? = null,  // tool_result content
    val toolResultIsError: Boolean = false
)
