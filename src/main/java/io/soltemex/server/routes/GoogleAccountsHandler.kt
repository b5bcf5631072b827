/*
 * Returns the logged-in user's Google OAuth client id and email, taken from credentials the user
 * stored. It needs a UserPrincipal from Ktor authentication and answers 401 without one. It lists
 * the user's credentials for the principal's project through the registry's credential repository.
 * It then uses the first OAUTH_GOOGLE credential whose fields hold both client_id and
 * client_secret.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.credential.ServiceType
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import io.ktor.http.HttpStatusCode

/** 로그인 사용자의 google account (clientId + email) 조회. */
internal class GoogleAccountsHandler {
    suspend fun create(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = pipelineContext.call
        val principal = call.authentication.principal<UserPrincipal>()
            ?: run {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(ApiResponse.failure<Unit>(ApiError("UNAUTHORIZED", "login required")))
                return@create
            }
        // user 본인 등록 credential 중 OAUTH_GOOGLE 만 — client_id + client_secret 갖춘 첫 항목 사용.
        val repository = ServiceRegistry.instance.credentialRepository()
        // A non-numeric userId becomes -1, and a missing repository yields an empty list, so
        // neither case throws.
        val credentials = repository?.list(principal.userId.toLongOrNull() ?: -1L, principal.projectId) ?: emptyList()
        // mapNotNull skips credentials whose field lookup returns null.
        val entry = credentials
            .filter { it.serviceType == ServiceType.OAUTH_GOOGLE }
            .mapNotNull { repository?.findFieldsById(it.credentialId) }
            .firstOrNull { !it["client_id"].isNullOrBlank() && !it["client_secret"].isNullOrBlank() }
        // When no credential qualifies, the response is still a success with an empty object.
        // client_secret is checked but never copied into the response.
        val dto = buildJsonObject {
            entry?.get("client_id")?.let { put("clientId", it) }
            entry?.get("email")?.let { put("email", it) }
        }
        call.respond(ApiResponse.success(dto))
    }
}
