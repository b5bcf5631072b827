/*
 * Writes the whole SSE reply for a chat message refused because the session's wait queue is full:
 * a deferral acknowledgement, then the done event, then a flush.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.session.ChatRequest
import io.soltemex.server.dto.session.ChatResponse
import io.soltemex.server.routes.ChatResumeJobs.json
import java.io.Writer

internal class QueueFullSseWriter(
    private val request: ChatRequest,
    private val sessionId: String,
) {
    suspend fun writeTo(writer: Writer) {
        // Korean only when the locale starts with "ko"; a null or other locale gets English.
        val ack = ChatResponse(
            status = "ACKNOWLEDGE",
            message = if (request.locale?.startsWith("ko") == true)
                "⏳ 이전 수정 요청을 처리 중입니다. 잠시 후 다시 시도해주세요."
            else "⏳ A previous request is being processed. Please try again shortly.",
            sessionId = sessionId,
            deferral = true,
        )
        // The shared json leaves default-valued fields out of the payload.
        writer.write("event: response\ndata: ${json.encodeToString(ChatResponse.serializer(), ack)}\n\n")
        writer.write("event: done\ndata: {}\n\n")
        writer.flush()
    }
}
