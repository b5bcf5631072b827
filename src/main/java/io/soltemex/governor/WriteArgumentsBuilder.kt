/*
 * Builds JSON write arguments: path always, plus content as the act's input wrapped in braces,
 * omitted when input is null.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode
import kotlinx.serialization.json.put

private fun buildWriteArguments(path: String, act: HlwNode.Act): kotlinx.serialization.json.JsonObject {
    return kotlinx.serialization.json.buildJsonObject {
        put("path", path)
        if (act.input != null) put("content", "{${act.input}}")
    }
}
