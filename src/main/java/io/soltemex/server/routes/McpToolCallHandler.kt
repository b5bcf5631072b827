package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.soltemex.mcp.McpAuthorizationException
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.text.toLongOrNull

/**
 * Calls a tool on an MCP server. The body carries the tool name plus an
 * optional arguments object. Answers with a flat text projection plus the
 * raw result object.
 */
internal class McpToolCallHandler {
    suspend fun create(call: ApplicationCall) {
        val manager = ServiceRegistry.mcpClientManager ?: return call.respondStoreUnavailable()
        // A body that is not a JSON object throws here, outside the try below, so it never becomes
        // a 502.
        val body = Json.parseToJsonElement(call.receiveText()).jsonObject
        // A JSON null yields no content and gets a 400; a numeric primitive is accepted as its
        // text, e.g. 5 becomes "5".
        val toolName = (body["tool"] as? JsonPrimitive)?.contentOrNull
            ?: return call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("TOOL_REQUIRED", "tool is required")))
        // A missing or non-object arguments value becomes an empty object.
        val arguments = body["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        // Assumes an authenticated route; with no principal this throws.
        val user = call.principal<UserPrincipal>()!!
        val record = call.findServerRecord(manager.store) ?: return call.respondServerNotFound()
        // A SYSTEM server is shared with every user; any other only with those canAccess allows.
        if (record.scope != "SYSTEM" && !McpRoutes.canAccess(record, user)) return call.respondForbidden()

        // Refuse tools whose policy on this server is "block".
        if (record.policyOf(toolName) == "block") {
            return call.respond(
                HttpStatusCode.Forbidden,
                ApiResponse.failure<Unit>(
                    ApiError("MCP_TOOL_BLOCKED", "tool '$toolName' is blocked")
                )
            )
        }

        // The authorization catch must stay above the general Exception catch, or the 424 answer
        // would never be sent.
        val result = try {
            manager.callTool(
                serverId = record.serverId,
                toolName = toolName,
                arguments = arguments,
                userId = user.userId.toLongOrNull()
            )
        } catch (e: McpAuthorizationException) {
            return call.respond(
                HttpStatusCode.FailedDependency,
                ApiResponse.failure<Unit>(ApiError("MCP_AUTH_REQUIRED", e.wwwAuthenticate ?: "authorization required"))
            )
        } catch (e: Exception) {
            return call.respond(
                HttpStatusCode.BadGateway,
                ApiResponse.failure<Unit>(ApiError("MCP_CALL_FAILED", e.message ?: "failed"))
            )
        }
        // Return both a flat text view and the raw result object.
        call.respond(
            ApiResponse.success(buildJsonObject {
                put("text", result.toText())
                put("isError", result.isError)
                put("resultType", result.resultType)
                put("raw", result.raw)
            })
        )
    }
}
