/*
 * Serves one credential lookup through a fixed order of checks, each ending the call with its own
 * status: exec token (401), service type (400), credential store (503), then the stored credential
 * (404). Only after all of them are the fields sent as JSON. The user and project always come from
 * the token's claims, never from the request.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.soltemex.platform.credential.CredentialServiceType
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * GET /system/credential/{serviceType} — for a script the server started (exec token, see
 * [ExecTokenAuthenticator]): the decrypted fields of the token user's credential of that service
 * type, in the token's project when it names one.
 */
object CredentialRoute {
    suspend fun handle(call: ApplicationCall) {
        val claims = ExecTokenAuthenticator.authenticate(call)
        if (claims == null) {
            call.respond(HttpStatusCode.Unauthorized, ApiResponse.failure<Unit>(ApiError("UNAUTHORIZED", "A valid exec token is required")))
            return
        }
        val raw = call.parameters["serviceType"].orEmpty()
        // Matching ignores case and treats '-' as '_', so a path of "my-type" would match an entry
        // named MY_TYPE.
        val type = CredentialServiceType.entries.firstOrNull { it.name.equals(raw.replace('-', '_'), ignoreCase = true) }
        if (type == null) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_SERVICE_TYPE", "Unknown service type: $raw")))
            return
        }
        val repo = ServiceRegistry.credentialRepository()
        if (repo == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("STORE_UNAVAILABLE", "Credential store is not available")))
            return
        }
        val id = repo.findByServiceType(type, claims.userId, claims.projectId)
        val fields = id?.let { repo.findFieldsById(it) }
        // An id whose fields cannot be loaded gets the same 404 as no id at all.
        if (id == null || fields == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("NOT_FOUND", "No ${type.name} credential is registered")))
            return
        }
        call.respond(ApiResponse.success<JsonObject>(buildJsonObject {
            put("credentialId", id)
            put("serviceType", type.name)
            // Each field value becomes a JSON primitive under its own name inside fields.
            put("fields", JsonObject(fields.mapValues { JsonPrimitive(it.value) }))
        }))
    }
}
