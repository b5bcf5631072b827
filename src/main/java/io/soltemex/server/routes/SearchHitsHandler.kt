package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object SearchHitsHandler {

    suspend fun runPipeline(context: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val call = context.call

        // 권한 없는 요청은 거부 응답 후 종료
        if (!AccessGate.isAuthorized(call)) {
            AccessGate.respondUnauthorized(call)
            return
        }

        val q = call.request.queryParameters["q"] ?: ""
        // A missing or non-numeric limit becomes 30, then is clamped to 1..200: 500 gives 200, 0
        // gives 1.
        val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 200)

        try {
            // 검색은 IO 디스패처에서 수행
            val result = withContext(Dispatchers.IO) { PcFileLocator.searchFiles(q, limit) }
            call.respond(ApiResponse.success(mapOf("items" to result)))
        } catch (e: Throwable) {
            AccessGate.handleError(call, e)
        }
    }
}
