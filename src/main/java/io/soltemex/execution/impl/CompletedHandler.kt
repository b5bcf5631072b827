/*
 * Completes the turn deferred with the completion message and, when the shared flag shows no usage
 * notification yet, starts a daemon thread that later completes the usage deferred with null.
 */
package io.soltemex.execution.impl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.internal.Ref

internal class CompletedHandler(
    private val turnCompleted: CompletableDeferred<JsonObject>,
    private val tokenUsageReceived: Ref.BooleanRef,
    private val tokenUsage: CompletableDeferred<JsonObject?>
) : (JsonObject) -> Unit {
    override fun invoke(msg: JsonObject) {
        turnCompleted.complete(msg)
        // Give the usage notification a grace period, then complete tokenUsage without data
        if (!tokenUsageReceived.element) {
            Thread {
                Thread.sleep(500)
                // Rechecked after the sleep so usage arriving during the wait is kept.
                if (!tokenUsageReceived.element) {
                    tokenUsage.complete(null)
                }
            }.apply { isDaemon = true }.start()
        }
    }
}
