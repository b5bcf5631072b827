/*
 * Builds a string field schema whose value must be EXECUTE or DOCUMENT_AUTHOR.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal fun JsonObjectBuilder.buildTaskTypeSchema() {
    put("type", "string")
    // Text is loaded by section key on every call, so edits to that section show up without code
    // changes.
    put("description", GovernorPrompt.loadSection("cg-sections", "CG_TOOL_TASK_TYPE_DESC"))
    putJsonArray("enum", executeAuthorTypes)
}
