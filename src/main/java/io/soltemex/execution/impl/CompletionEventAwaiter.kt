/*
 * Suspends until the turn-completion deferred receives the completion message, then returns it.
 */
package io.soltemex.execution.impl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

internal class CompletionEventAwaiter(private val turnCompleted: CompletableDeferred<JsonObject>) {
    suspend operator fun invoke() = turnCompleted.await()
}
