/*
 * Adds one function declaration object per tool, in the request's list order.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/**
 * DSL-based function declarations JSON array builder.
 */
internal class GeminiFunctionDeclarationsBuilder(
    private val request: LlmRequest
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        // A null tools list yields an empty array instead of failing.
        for (tool in request.tools.orEmpty()) {
            builder.addJsonObject(GeminiFunctionDeclarationBuilder(tool))
        }
    }
}
