/*
 * Fills a message's parts in a fixed order: inlined system text, then message text, then a
 * functionResponse for tool results, then one functionCall per tool use block. A shared flag
 * records whether the system text has already been placed.
 */
package io.soltemex.execution.impl

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal class ContentPartsBuilder(
    private val systemInContents: Boolean,
    private val systemPlaced: Ref.BooleanRef,
    private val provider: GeminiProvider,
    private val msg: LlmMessage,
    private val systemText: String?
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        // If system is embedded as first user message
        if (systemInContents && !systemPlaced.element && provider.mapRole(msg.role) == "user") {
            builder.addJsonObject(InlineSystemTextPart(systemText))
            systemPlaced.element = true
        }

        // Text content
        if (!msg.content.isNullOrBlank()) {
            builder.addJsonObject(MessageTextPart(msg))
        }

        // Tool results → functionResponse (Gemini format)
        if (msg.role == "tool_result" && !msg.toolResultId.isNullOrBlank()) {
            builder.addJsonObject(FunctionResponseEntry(msg))
        }

        // Tool use blocks → functionCall (Gemini format)
        if (msg.role == "assistant" && !msg.toolUseBlocks.isNullOrEmpty()) {
            for (tu in msg.toolUseBlocks) {
                builder.addJsonObject(FunctionCallEntry(tu))
            }
        }
    }
}
