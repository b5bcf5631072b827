/*
 * Wraps the session stream's sendNotice as a (field, text) function, passing both values through
 * unchanged.
 */
package io.soltemex.server.routes

import io.soltemex.server.session.SessionEventStream

private class FieldSender(
    private val sessionStream: SessionEventStream
) : (String, String) -> Unit {
    override fun invoke(field: String, text: String) {
        sessionStream.sendNotice(field, text)
    }
}
