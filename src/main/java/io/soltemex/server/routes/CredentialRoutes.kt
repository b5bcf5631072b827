/*
 * Registers authenticated HTTP endpoints under /credentials to list, read, create and delete
 * stored credentials, and to run a connection test. Each handler takes the caller's principal and
 * gets the store through credentialStoreOrRespond, which has already answered 503 when the store
 * is absent. It then checks access with canRead, canWrite or the refusal block before it reads or
 * changes the store. Summaries are turned into CredentialResponse by toResponse, so list and
 * detail answers carry field names and masked previews but no plain values. Request bodies are
 * parsed by hand with the JSON helpers at the end of the file.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.platform.credential.CredentialScope
import io.soltemex.platform.credential.CredentialServiceType
import io.soltemex.platform.credential.CredentialStore
import io.soltemex.platform.credential.CredentialSummary
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** /credentials 아래에 Credential API 라우트를 등록한다. */
fun Route.credentialRoutes() {
    route("/credentials") {
        // A request passes if either JWT or API-key authentication succeeds; the first one that
        // succeeds supplies the UserPrincipal used below.
        authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            // 목록: SYSTEM + 현재 프로젝트 + 본인 credential (admin 은 전체)
            get {
                val principal = call.principal<UserPrincipal>()!!
                val store = call.credentialStoreOrRespond() ?: return@get
                // A userId that is not numeric becomes -1, which is passed to the store as the
                // user id; the admin flag lets the store return every credential.
                val list = store.list(principal.userId.toLongOrNull() ?: -1L, principal.projectId, principal.isAdminRole())
                call.respond(ApiResponse.success(list.map { it.toResponse() }))
            }

            get("/{credentialId}") {
                val principal = call.principal<UserPrincipal>()!!
                val store = call.credentialStoreOrRespond() ?: return@get
                val summary = store.getSummary(call.parameters["credentialId"]!!)
                // Credentials that are missing and credentials the caller may not read both get
                // the same 404, so a caller cannot tell them apart.
                if (summary == null || !principal.canRead(summary)) {
                    call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("NOT_FOUND", "Credential not found")))
                    return@get
                }
                call.respond(ApiResponse.success(summary.toResponse()))
            }

            // 등록: { serviceType, serviceName, scope?, projectId?, data: { field: value } }
            post {
                val principal = call.principal<UserPrincipal>()!!
                val store = call.credentialStoreOrRespond() ?: return@post
                val body = try {
                    // The cast to JsonObject happens inside the try, so a valid top-level array or
                    // scalar is also answered with INVALID_JSON.
                    Json.parseToJsonElement(call.receiveText()).jsonObject
                } catch (e: Exception) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_JSON", e.message ?: "invalid JSON")))
                    return@post
                }
                // Names match the enum case-insensitively; an unknown name gives null, and the
                // check below then rejects the request.
                val serviceType = body["serviceType"]?.jsonPrimitive?.contentOrNull
                    ?.let { name -> CredentialServiceType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
                val serviceName = body["serviceName"]?.jsonPrimitive?.contentOrNull?.trim()
                // Each field is stored as a string: {"port": 8080, "opts": {"a":1}} becomes
                // port="8080" and opts="{\"a\":1}", and a JSON null value becomes the text "null".
                val data = (body["data"] as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: it.value.toString() }
                // A present but empty data object is rejected the same way as a missing one.
                if (serviceType == null || serviceName.isNullOrBlank() || data.isNullOrEmpty()) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(
                        ApiError("INVALID_REQUEST", "serviceType (one of ${CredentialServiceType.entries.joinToString()}), serviceName and data are required")
                    ))
                    return@post
                }
                // A missing, null or unrecognised scope falls back to USER, so "project" gives
                // PROJECT but "team" quietly gives USER.
                val scope = body["scope"]?.jsonPrimitive?.contentOrNull
                    ?.let { name -> CredentialScope.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
                    ?: CredentialScope.USER
                // A missing or non-numeric projectId falls back to the caller's own project, which
                // may also be null.
                val projectId = body["projectId"]?.jsonPrimitive?.longOrNull ?: principal.projectId
                // The checks run in order and the first match wins; admins skip the ownership
                // check but still need a projectId for PROJECT scope.
                val refusal = when {
                    scope == CredentialScope.SYSTEM && !principal.isAdminRole() -> "Only an administrator can save a SYSTEM credential"
                    scope == CredentialScope.PROJECT && projectId == null -> "A PROJECT credential needs a projectId"
                    scope == CredentialScope.PROJECT && !principal.isAdminRole() && projectId != principal.projectId -> "A PROJECT credential can only be saved to your own project"
                    else -> null
                }
                if (refusal != null) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", refusal)))
                    return@post
                }
                // An absent credentialId is passed as an empty string; USER-scoped records always
                // get a null projectId, even when one was sent.
                val record = store.save(
                    credentialId = body["credentialId"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    scope = scope,
                    ownerUserId = principal.userId.toLongOrNull(),
                    projectId = if (scope == CredentialScope.USER) null else projectId,
                    serviceType = serviceType,
                    serviceName = serviceName,
                    data = data,
                )
                call.respond(HttpStatusCode.Created, ApiResponse.success(
                    CredentialSavedResponse(record.credentialId, serviceType.name, serviceName, scope.name)
                ))
            }

            delete("/{credentialId}") {
                val principal = call.principal<UserPrincipal>()!!
                val store = call.credentialStoreOrRespond() ?: return@delete
                val id = call.parameters["credentialId"]!!
                val summary = store.getSummary(id)
                // canWrite allows only the owner of a USER or PROJECT credential, or an admin;
                // SYSTEM credentials are admin-only, and a refusal looks like a missing record.
                if (summary == null || !principal.canWrite(summary)) {
                    call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("NOT_FOUND", "Credential not found")))
                    return@delete
                }
                store.delete(id)
                call.respond(ApiResponse.success(CredentialDeletedResponse(id)))
            }

            // API 연결 테스트 (baseUrl + 인증 설정, 또는 등록된 credentialId)
            post("/test") { ConnectionTestHandler.runPipeline(this, Unit) }
        }
    }
}

/**
 * Returns null after sending the 503, so each caller must return at once and not respond a second
 * time.
 */
private suspend fun ApplicationCall.credentialStoreOrRespond(): CredentialStore? =
    ServiceRegistry.credentialStore ?: run {
        respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("STORE_UNAVAILABLE", "CredentialStore unavailable")))
        null
    }

/**
 * Matches the role string "admin" exactly, with case.
 */
private fun UserPrincipal.isAdminRole(): Boolean = roles.contains("admin")

/** Readable: SYSTEM credentials, the caller's project's, the caller's own, or any for an admin. */
private fun UserPrincipal.canRead(c: CredentialSummary): Boolean =
    isAdminRole() || c.scope == CredentialScope.SYSTEM ||
        (c.scope == CredentialScope.PROJECT && c.projectId == projectId) ||
        (c.scope == CredentialScope.USER && c.ownerUserId?.toString() == userId)

/** Deletable: the caller's own credentials, or any for an admin. */
private fun UserPrincipal.canWrite(c: CredentialSummary): Boolean =
    isAdminRole() || (c.scope != CredentialScope.SYSTEM && c.ownerUserId?.toString() == userId)

/**
 * Enums are sent by name, for example a PROJECT scope becomes "PROJECT".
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

/**
 * An unchecked cast that throws ClassCastException when the element is an object or array.
 */
private val JsonElement.jsonPrimitive: JsonPrimitive
    get() = this as JsonPrimitive

/**
 * A JSON null literal is unquoted and has the content "null", so it becomes Kotlin null, while the
 * quoted string "null" is kept.
 */
private val JsonPrimitive.contentOrNull: String?
    get() = if (isString) content else content.takeIf { it != "null" }

/**
 * Quoted values parse as well, so "42" and 42 both give 42, while 4.2 gives null.
 */
private val JsonPrimitive.longOrNull: Long?
    get() = content.toLongOrNull()
