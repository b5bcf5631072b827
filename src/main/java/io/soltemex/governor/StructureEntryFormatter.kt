/*
 * Renders a JSON object member as an indented, quoted key plus the governor's summary of its
 * value.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonElement

private class StructureEntryFormatter(
    private val prefix: String,
    private val governor: ConversationalGovernor,
    private val depth: Int,
    private val maxDepth: Int
) : (Map.Entry<String, JsonElement>) -> CharSequence {
    override fun invoke(e: Map.Entry<String, JsonElement>): CharSequence {
        val key = e.key
        val value = e.value
        // The value is summarized at depth + 1, with maxDepth passed through unchanged.
        return "$prefix  \"$key\": ${governor.summarizeJson(value, depth + 1, maxDepth)}"
    }
}
