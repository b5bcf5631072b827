/*
 * Writes the whole SSE reply for a chat message queued for the session's running turn: a deferral
 * acknowledgement, then the done event, then a flush.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.session.ChatRequest
import io.soltemex.server.dto.session.ChatResponse
import io.soltemex.server.routes.ChatResumeJobs.json
import java.io.Writer

internal class QueuedAckSseWriter(
    private val request: ChatRequest,
    private val sessionId: String,
) {
    suspend fun writeTo(writer: Writer) {
        // Korean only when the locale starts with "ko"; null falls back to English.
        val ack = ChatResponse(
            status = "ACKNOWLEDGE",
            message = if (request.locale?.startsWith("ko") == true)
                "📨 메시지를 접수했습니다. 현재 작업의 다음 단계에서 반영합니다."
            else "📨 Message received. It will be applied in the next step of the current task.",
            sessionId = sessionId,
            deferral = true,
        )
        writer.write("event: response\ndata: ${json.encodeToString(ChatResponse.serializer(), ack)}\n\n")
        // The done event ends this reply; the running turn answers the queued message later.
        writer.write("event: done\ndata: {}\n\n")
        writer.flush()
    }
}
