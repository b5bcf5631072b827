/*
 * Handles a PUT that replaces a stored MCP server record, checking in turn for a store, an
 * existing record owned by the caller, a parsable update and allowed access and scope, then
 * closing the cached client and saving.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.put
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

internal fun Route.mcpServerUpdateRoute() {
    put("/mcp/servers/{serverId}") {
        // Throws if no UserPrincipal is attached to the call.
        val principal = call.authentication.principal<UserPrincipal>()!!
        val store = ServiceRegistry.instance.mcpServerStore ?: run {
            call.respondStoreUnavailable()
            return@put
        }
        val existing = call.findServerRecord(store) ?: run {
            call.respondServerNotFound()
            return@put
        }
        if (!existing.isOwner(principal)) {
            call.respondForbidden()
            return@put
        }
        val body = Json.parseToJsonElement(call.receiveText()).jsonObject
        val updated = try {
            McpRoutes.parseServerRecord(body, existing, principal)
        } catch (e: IllegalArgumentException) {
            // A parse failure without a message still returns this code, with message "invalid".
            call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError(code = "INVALID_MCP_SERVER", message = e.message ?: "invalid")))
            return@put
        }
        // Checked on the updated record, so an update cannot move a server into a scope the caller
        // cannot access.
        if (!McpRoutes.canAccess(updated, principal)) {
            call.respondInvalidScope()
            return@put
        }
        // Even the owner needs admin rights to change scope; an unchanged scope skips this check.
        if (updated.scope != existing.scope && !McpRoutes.isAdmin(principal)) {
            call.respondForbidden()
            return@put
        }
        // Close the cached client connection for this server
        ServiceRegistry.instance.mcpClientManager?.closeServer(existing.serverId)
        call.respond(ApiResponse.success(toServerJson(store.save(updated))))
    }
}
