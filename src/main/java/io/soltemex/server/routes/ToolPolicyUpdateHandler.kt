/*
 * Updates a server record's per-tool policy. The caller must be authenticated, the record is
 * loaded and access-checked, and then a JSON "policy" object mapping tool names to modes is
 * parsed. Every mode must be allow, ask or block, and every key must name one of the record's
 * tools. Any failure answers 400 without saving; otherwise the update is merged into the stored
 * policy and the saved record is returned.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

internal class ToolPolicyUpdateHandler {
    suspend fun launch(context: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val call = context.context
        // The !! throws if the call carries no UserPrincipal.
        val me = call.authentication.principal<UserPrincipal>()!!
        val store = ServiceRegistry.instance.mcpServerStore ?: run { call.respondStoreUnavailable(); return }
        val record = call.findServerRecord(store) ?: return call.respondServerNotFound()
        if (!McpRoutes.canAccess(record, me)) return call.respondForbidden()

        // Malformed JSON, or a top level that is not an object, throws here. A missing "policy"
        // key gives null.
        val body = Json.parseToJsonElement(call.receiveText()).jsonObject["policy"]
        // Arrays, objects and JSON null become "", which the check below rejects. A missing or
        // non-object policy gives an empty map, which passes both checks.
        val incoming = (body as? JsonObject)
            ?.mapValues {
                (it.value as? JsonPrimitive)?.contentOrNull ?: ""
            } ?: emptyMap()
        val invalid = incoming.filterValues { it !in setOf("allow", "ask", "block") }
        if (invalid.isNotEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ApiResponse.failure<Unit>(
                    ApiError(
                        code = "INVALID_TOOL_POLICY",
                        message = "policy must be allow, ask or block: ${invalid.keys}",
                    )
                )
            )
            return
        }
        val known = record.tools().mapTo(mutableSetOf()) { it.name }
        // Both checks run before any write, so a request with one bad entry changes nothing.
        val unknown = incoming.keys - known
        if (unknown.isNotEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ApiResponse.failure<Unit>(
                    ApiError(
                        code = "UNKNOWN_TOOL",
                        message = "no such tool on this server: $unknown",
                    )
                )
            )
            return
        }

        // Merge into the stored policy, keeping only entries that are not "allow"
        val merged = (record.toolPolicy + incoming).filterValues { it != "allow" }
        // On a clash the incoming value wins. For example, stored {a=block} plus incoming
        // {a=allow, b=ask} saves {b=ask}, so sending allow removes an entry.
        call.respond(ApiResponse.success(toServerJson(store.save(record.copy(toolPolicy = merged)))))
    }
}
