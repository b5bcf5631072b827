package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.platform.credential.CredentialSummary
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** /credentials 아래에 Credential API 라우트를 등록한다. */
fun Route.credentialRoutes() {
    route("/credentials") {
    }
}

/**
 * Enum scope and serviceType are sent as their names.
 */
private fun CredentialSummary.toResponse(): CredentialResponse {
    return CredentialResponse(
        credentialId = credentialId,
        scope = scope.name,
        ownerUserId = ownerUserId,
        projectId = projectId,
        serviceType = serviceType.name,
        serviceName = serviceName,
        fields = fields,
        maskedPreview = maskedPreview,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

// ── JSON helpers ──────────────────────────────────

private val JsonElement.jsonObject: JsonObject
    get() = this as JsonObject

private val JsonElement.jsonPrimitive: JsonPrimitive
    get() = this as JsonPrimitive

/**
 * A quoted "null" string is kept, while a bare JSON null gives null.
 */
private val JsonPrimitive.contentOrNull: String?
    get() = if (isString) content else content.takeIf { it != "null" }

/**
 * Content that isn't a whole number, including a JSON null, gives null instead of throwing.
 */
private val JsonPrimitive.longOrNull: Long?
    get() = content.toLongOrNull()
