/*
 * Writes one content object for a message: the role comes from provider.mapRole, and
 * ContentPartsBuilder fills the parts.
 */
package io.soltemex.execution.impl

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

internal class ContentEntry(
    private val provider: GeminiProvider,
    private val msg: LlmMessage,
    private val systemInContents: Boolean,
    private val systemPlaced: Ref.BooleanRef,
    private val systemText: String?
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("role", JsonPrimitive(provider.mapRole(msg.role)))

        // Passing the same systemPlaced reference to every entry lets system text land in just one
        // of them.
        builder.putJsonArray("parts", ContentPartsBuilder(systemInContents, systemPlaced, provider, msg, systemText))
    }
}
