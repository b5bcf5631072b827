/*
 * Turns one host startup item on or off. After the AccessGate check, the JSON body must hold a
 * non-blank "id" and a boolean "enabled". HostStartupReader applies the change on the IO
 * dispatcher, and the item it returns is sent in a success ApiResponse.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class UpdateHostStartupItemHandler {
    suspend fun runSuspend(call: ApplicationCall, args: Unit) {
        if (!AccessGate.isAuthorized(call)) {
            AccessGate.challenge(call)
            return
        }
        try {
            val body = call.receive<JsonObject>()
            val id = (body["id"] as? JsonPrimitive)?.content
            // toBooleanStrictOrNull accepts only the exact text "true" or "false", sent either as
            // a JSON boolean or as a string; "1" or "TRUE" become null and lead to the 400 below.
            val enabled = (body["enabled"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
            if (id.isNullOrBlank() || enabled == null) {
                call.respond(
                    HttpStatusCode.BadRequest,
                    ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "id and enabled required"))
                )
                return
            }
            val item = withContext(Dispatchers.IO) {
                HostStartupReader.setStartupEnabled(id, enabled)
            }
            call.respond(ApiResponse.success(item))
        } catch (e: Throwable) {
            AccessGate.respondError(call, e)
        }
    }
}
