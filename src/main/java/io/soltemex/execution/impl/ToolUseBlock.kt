package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObject

/**
 * One tool call the LLM asked for: call id, tool name and its input.
 */
data class ToolUseBlock(
    val id: String,
    val name: String,
    val input: JsonObject
)
