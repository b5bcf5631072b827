/*
 * Builds a boolean field schema whose description is read through GovernorPrompt.loadSection each
 * time it runs.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal fun JsonObjectBuilder.buildSkipResearchSchema() {
    put("type", "boolean")
    put("description", GovernorPrompt.loadSection("cg-sections", "CG_TOOL_SKIP_RESEARCH_DESC"))
}
