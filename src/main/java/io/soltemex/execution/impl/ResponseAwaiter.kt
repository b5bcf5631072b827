/*
 * Suspends until the matching response completes the deferred, then returns it.
 */
package io.soltemex.execution.impl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

internal class ResponseAwaiter(private val deferred: CompletableDeferred<JsonObject>) {
    suspend operator fun invoke() = deferred.await()
}
