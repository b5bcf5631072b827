/*
 * Marks usage as received and completes the usage deferred with the total object from params
 * tokenUsage.
 */
package io.soltemex.execution.impl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.jvm.internal.Ref

internal class UsageHandler(
    private val tokenUsageReceived: Ref.BooleanRef,
    private val tokenUsage: CompletableDeferred<JsonObject?>
) : (JsonObject) -> Unit {
    override fun invoke(msg: JsonObject) {
        tokenUsageReceived.element = true
        val total = msg["params"]?.jsonObject
            ?.get("tokenUsage")?.jsonObject
            ?.get("total")?.jsonObject
        // Null when any level is missing; if the grace timer completed the deferred first, this
        // complete has no effect.
        tokenUsage.complete(total)
    }
}
