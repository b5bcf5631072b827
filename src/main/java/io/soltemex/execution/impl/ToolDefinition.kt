package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObject

/**
 * A tool the LLM may call: name, description and the JSON schema of its input.
 */
data class ToolDefinition(
    val name: String,
    val description: String,
    val inputSchema: JsonObject
)
