/*
 * Fills the contents array of a Gemini request. With a message list, it may first add a separate
 * system entry and then adds one entry per message. Without a list, it adds a single user content
 * built from the request. systemPlaced is a shared mutable flag handed to the nested builders so
 * the creator can read afterwards whether the system text went into contents.
 */
package io.soltemex.execution.impl

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/**
 * DSL-based contents JSON array builder for contents (conversation history).
 * Without messages, a single user content is built from the request instead.
 */
internal class GeminiContentsBuilder(
    private val request: LlmRequest,
    private val systemInContents: Boolean,
    private val systemPlaced: Ref.BooleanRef,
    private val provider: GeminiProvider,
    private val systemText: String
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        val messages = request.messages
        if (messages != null) {
            // This is also true for an empty list: firstOrNull gives null, which differs from
            // "user", so the system entry is still added.
            if (systemInContents && messages.firstOrNull()?.let { provider.mapRole(it.role) } != "user") {
                builder.addJsonObject(SystemUserContent(systemText))
                // Set before the loop so each ContentEntry sees that the system text is already
                // placed.
                systemPlaced.element = true
            }
            for (msg in messages) {
                builder.addJsonObject(
                    ContentEntry(
                        provider,
                        msg,
                        systemInContents,
                        systemPlaced,
                        systemText
                    )
                )
            }
        } else {
            builder.addJsonObject(GeminiUserContentBuilder(systemInContents, systemPlaced, request, systemText))
        }
    }
}
