/*
 * Suspends until token usage arrives, returning the total object or null.
 */
package io.soltemex.execution.impl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

internal class TokenUsageAwaiter(private val tokenUsage: CompletableDeferred<JsonObject?>) {
    suspend operator fun invoke() = tokenUsage.await()
}
