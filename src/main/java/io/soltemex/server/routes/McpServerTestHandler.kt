/*
 * Creates an MCP server record from a JSON body and, by default, tests its connection. Checks run
 * in a set order: the store is present, the body parses into a record, the caller can access it,
 * and any scope other than USER needs an admin. The record is saved only after every check passes.
 * Both the tested and the untested path answer 201 Created.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

internal class McpServerTestHandler {

    suspend fun createAndInvoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.context
        val user = call.authentication.principal<UserPrincipal>()!!
        val store = ServiceRegistry.mcpServerStore
        if (store == null) {
            McpRoutes.respondStoreUnavailable(call)
            return
        }
        val clientManager = ServiceRegistry.mcpClientManager!!
        // jsonObject throws if the body is not a JSON object, and this happens outside the try
        // below.
        val body = Json.parseToJsonElement(call.receiveText()).jsonObject

        // parseServerRecord rejects malformed payloads with IllegalArgumentException → 400.
        val record = try {
            McpRoutes.parseServerRecord(body, existing = null, user = user)
        } catch (e: IllegalArgumentException) {
            call.respond(HttpStatusCode.BadRequest,
                ApiResponse.failure<Unit>(ApiError("INVALID_MCP_SERVER", e.message ?: "invalid")))
            return
        }
        if (!McpRoutes.canAccess(record, user)) {
            McpRoutes.respondNotVisible(call)
            return
        }
        // Any scope other than "USER" needs isAdmin, even when canAccess passed.
        if (record.scope != "USER" && !McpRoutes.isAdmin(user)) {
            McpRoutes.respondNotAllowed(call)
            return
        }

        // Saving comes before the test, so testConnection gets the saved record's serverId.
        val saved = store.save(record)
        // A missing, non-primitive or non-boolean "test" field counts as true, so only a false
        // value skips the test.
        val attempt = (body["test"] as? JsonPrimitive)?.booleanOrNull ?: true
        val outcome = if (attempt) {
            // A userId that is not numeric is passed as null.
            clientManager.testConnection(saved.serverId, user.userId.toLongOrNull())
        } else {
            // Connection test skipped — respond with the stored record.
            return call.respond(HttpStatusCode.Created, ApiResponse.success(McpRoutes.outcomeJson(saved, attempted = false)))
        }
        call.respond(HttpStatusCode.Created, ApiResponse.success(McpRoutes.testOutcomeJson(outcome)))
    }
}
