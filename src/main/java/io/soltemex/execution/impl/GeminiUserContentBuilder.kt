/*
 * Builds the single user content used when the request has no message list. The role is fixed to
 * "user", and the parts come from GeminiPartsBuilder.
 */
package io.soltemex.execution.impl

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

/**
 * DSL-based user content JSON object builder.
 */
internal class GeminiUserContentBuilder(
    private val systemInContents: Boolean,
    private val systemPlaced: Ref.BooleanRef,
    private val request: LlmRequest,
    private val systemText: String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("role", JsonPrimitive("user"))
        // systemPlaced is passed through by reference, so GeminiPartsBuilder's update reaches the
        // original caller.
        builder.putJsonArray("parts", GeminiPartsBuilder(systemInContents, systemPlaced, request, systemText))
    }
}
