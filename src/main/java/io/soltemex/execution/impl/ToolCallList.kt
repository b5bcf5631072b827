/*
 * Adds one entry per tool-use block; a null block list yields an empty tool_calls array.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal fun buildToolCallList(msg: LlmMessage): (JsonArrayBuilder.() -> Unit) = {
    msg.toolUseBlocks.orEmpty().forEach { toolUse ->
        addJsonObject(buildToolCallEntry(toolUse))
    }
}
