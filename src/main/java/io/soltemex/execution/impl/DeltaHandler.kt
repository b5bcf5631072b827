/*
 * Appends each notification's params delta to the shared buffer and forwards it to the optional
 * token callback.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class DeltaHandler(
    private val contentBuffer: StringBuilder,
    private val onToken: ((String) -> Unit)?
) : (JsonObject) -> Unit {
    override fun invoke(msg: JsonObject) {
        // A missing params or delta, or a JSON null, gives null and is skipped.
        val delta = msg["params"]?.jsonObject?.get("delta")?.jsonPrimitive?.contentOrNull
        if (delta != null) {
            contentBuffer.append(delta)
            onToken?.invoke(delta)
        }
    }
}
