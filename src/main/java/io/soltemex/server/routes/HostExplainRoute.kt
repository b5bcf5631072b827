/*
 * Handles a host-explain request: after the access check, it reads a HostExplainRequest body,
 * passes it with the caller's numeric user id to HostExplainer2.explain, and wraps the result in
 * ApiResponse.success.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse

/**
 * 호스트 해설. [HostExplainRequest] → [HostExplanation].
 * 처리 중 발생한 모든 예외는 [AccessGate.handleFailure] 로 넘긴다.
 */
class HostExplainRoute {

    suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
        if (!AccessGate.isAllowed(call)) {
            AccessGate.denyAccess(call)
            return
        }

        try {
            val request = call.receive<HostExplainRequest>()
            // userId becomes null when there is no UserPrincipal or its userId is not numeric,
            // such as "abc", and the explanation still proceeds.
            val userId = call.principal<UserPrincipal>()?.userId?.toLongOrNull()
            val explanation = HostExplainer2.explain(request, userId)
            call.respond(ApiResponse.success(explanation))
        } catch (t: Throwable) {
            AccessGate.handleFailure(call, t)
        }
    }
}
