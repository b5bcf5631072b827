/*
 * Passes each round, type, field and JSON payload to the session stream's sendEvent unchanged, as
 * one function value.
 */
package io.soltemex.server.routes

import io.soltemex.server.session.SessionEventStream

private class EventSender(
    private val sessionStream: SessionEventStream
) : (Int, String, String, kotlinx.serialization.json.JsonObject) -> Unit {
    override fun invoke(round: Int, type: String, field: String, data: kotlinx.serialization.json.JsonObject) {
        sessionStream.sendEvent(round, type, field, data)
    }
}
