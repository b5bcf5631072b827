/*
 * Returns the MCP servers that the store lists for the authenticated user and project as a JSON
 * array in a success response, or a store-unavailable response when no server store is registered.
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

/** 사용자에게 보이는 MCP 서버 목록 */
class ListMcpServersHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        // Throws if no UserPrincipal is attached, so this handler must run behind authentication.
        val user = call.principal<UserPrincipal>()!!
        val store = ServiceRegistry.instance.mcpServerStore ?: run { call.respondStoreUnavailable(); return }
        // A user id that is not a number falls back to 0.
        val servers = store.listForUser(user.userId.toLongOrNull() ?: 0L, user.projectId)
        call.respond(ApiResponse.success(JsonArray(servers.map { toServerJson(it) })))
    }
}
