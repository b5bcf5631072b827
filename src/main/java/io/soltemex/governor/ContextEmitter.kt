/*
 * Binds a fixed index as the first argument of emit, yielding a three-argument callback.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObject

private fun emitContext(
    emit: (Int, String, String, JsonObject) -> Unit,
    index: Int
): (String, String, JsonObject) -> Unit = { nodeId, label, ctx ->
        emit.invoke(index, nodeId, label, ctx)
    }
