/*
 * Tests the connection to a stored MCP server after the same record lookup and access check as the
 * delete handler, reading records from the client manager's own store, and returns the outcome as
 * JSON.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/** 연결 테스트 핸들러. */
internal val McpTestLambda: suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = {
    val principal = call.principal<UserPrincipal>()!!
    val manager = ServiceRegistry.instance.mcpClientManager
    if (manager == null) {
        // Without a client manager there is no store to read, so this case is reported as store
        // unavailable.
        call.respondStoreUnavailable()
    } else {
        val entry = call.findServerRecord(manager.store)
        if (entry == null) {
            call.respondServerNotFound()
        } else if (!McpRoutes.canAccess(entry, principal)) {
            call.respondForbidden()
        } else {
            // principal.userId를 DB 사용자 id로 변환 (숫자가 아니면 null)
            val outcome = manager.testConnection(entry.serverId, principal.userId.toLongOrNull())
            // Sent as a success response whatever the outcome holds.
            call.respond(ApiResponse.success(McpRoutes.testOutcomeJson(outcome)))
        }
    }
}
