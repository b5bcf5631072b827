/*
 * Fills one message's content array: a text part, cache-marked when its index i is in stable, then
 * request images only for the last message.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal fun buildMessageContentBlock(
    m: PromptSegments.Msg,
    stable: Set<Int>,
    i: Int,
    msgs: List<PromptSegments.Msg>,
    request: LlmRequest,
): (JsonArrayBuilder.() -> Unit) = {
    addCachedText(m.text, marker = i in stable)
    // Request images are attached to the last message only.
    if (i == msgs.lastIndex) {
        request.images.forEach { addJsonObject(buildImageContent(it)) }
    }
}
