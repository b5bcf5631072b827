/*
 * Parses one bridge output line as JSON and routes it through the provider's pending-request map
 * and notification-handler registry; parse and handler failures are printed, not thrown.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Dispatches one line: responses by "id" to pending requests, notifications by "method" to handlers.
internal class ReaderLoopLine(private val provider: CodexBridgeProvider) : (String) -> Unit {
    override fun invoke(line: String) {
        if (line.isBlank()) return

        try {
            val msg = provider.jsonParser.parseToJsonElement(line).jsonObject

            // A present, non-null id marks a response; a message with neither id nor method is
            // ignored.
            if (msg.containsKey("id") && msg["id"] !is kotlinx.serialization.json.JsonNull) {
                val id = msg["id"]!!.jsonPrimitive.int
                // Removing the entry means a repeated id finds nothing and is dropped.
                val deferred = provider.pendingRequests.remove(id)
                deferred?.complete(msg)
            } else if (msg.containsKey("method")) {
                val method = msg["method"]!!.jsonPrimitive.content
                val handlers = provider.notificationHandlers[method]
                if (handlers != null) {
                    // Iterates a snapshot, so handlers added or removed while dispatching don't
                    // affect this pass.
                    for (handler in handlers.toList()) {
                        try {
                            handler(msg)
                        } catch (e: Exception) {
                            println("[CODEX] Notification handler error ($method): ${e.message}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            println("[CODEX] JSON parse error: ${e.message} — line: ${line.take(200)}")
        }
    }
}
