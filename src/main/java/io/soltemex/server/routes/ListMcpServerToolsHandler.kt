/*
 * Answers a request for one MCP server's tool list: it needs the client manager, finds the server
 * record for the call, checks scope or access, then returns each tool's raw JSON in a success
 * response. Each failed step sends its own error response and returns.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.JsonArray

/** 서버의 MCP 도구 목록 (refresh=true 이면 새로 가져옴) */
class ListMcpServerToolsHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val manager = ServiceRegistry.instance.mcpClientManager ?: run { call.respondStoreUnavailable(); return }
        val user = call.principal<UserPrincipal>()!!
        // Only the exact value "true" forces a refresh; "TRUE" or "1" count as no refresh.
        val forceRefresh = call.request.queryParameters["refresh"] == "true"
        val record = call.findServerRecord(manager.store) ?: run { call.respondServerNotFound(); return }
        // A SYSTEM server is shared with every user; any other only with those canAccess allows.
        if (record.scope != "SYSTEM" && !McpRoutes.canAccess(record, user)) { call.respondForbidden(); return }
        // A user id that is not a number is passed as null instead of failing the request.
        val tools = manager.listTools(record.serverId, forceRefresh, user.userId.toLongOrNull())
        call.respond(ApiResponse.success(JsonArray(tools.map { it.raw })))
    }
}
