/*
 * Serves admin endpoints under /system/oauth-app/{provider} that read, replace and remove one
 * OAuth app's client settings held in ServiceRegistry.metaStore. Each handler first calls
 * validProvider, which sends the 400 itself and returns null, so the handler only has to exit. GET
 * and PUT reply through toResponse, which sends a mask in place of the stored secret.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.platform.model.OAuthAppConfig
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

// ============================================================================
// Valid providers
// ============================================================================

private val VALID_PROVIDERS = setOf("google", "microsoft", "kakao")

// ============================================================================
// Helper
// ============================================================================

private fun OAuthAppConfig.toResponse(provider: String): OAuthAppConfigResponse {
    // A non-blank secret becomes "***" and a blank one stays "", so a caller can tell whether a
    // secret is set without seeing it.
    return OAuthAppConfigResponse(
        provider = provider,
        clientId = clientId,
        clientSecretMasked = if (clientSecret.isNotBlank()) "***" else "",
        redirectUri = redirectUri,
        updatedAt = updatedAt
    )
}

// ============================================================================
// Routes
// ============================================================================

fun Route.oauthAppConfigRoutes() {
    route("/system/oauth-app") {
        oauthAppConfigHandler()
    }
}

/**
 * GET/PUT/DELETE /system/oauth-app/{provider} for the providers in [VALID_PROVIDERS]. PUT takes
 * the app's clientId, clientSecret and redirectUri; a blank secret keeps the stored one.
 */
private fun Route.oauthAppConfigHandler() {
    route("/{provider}") {
        get {
            val provider = call.validProvider() ?: return@get
            val config = ServiceRegistry.metaStore.getOAuthAppConfig(provider)
            // A valid provider with nothing stored gets 404 NOT_CONFIGURED, which is kept apart
            // from the 400 for an unknown provider.
            if (config == null) {
                call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("NOT_CONFIGURED", "No OAuth app is set for $provider")))
                return@get
            }
            call.respond(config.toResponse(provider))
        }
        put {
            val provider = call.validProvider() ?: return@put
            val req = call.receive<OAuthAppConfig>()
            // If the request's secret is blank and nothing is stored for this provider, secret
            // ends up "" and the check below rejects the request.
            val secret = req.clientSecret.ifBlank { ServiceRegistry.metaStore.getOAuthAppConfig(provider)?.clientSecret ?: "" }
            if (req.clientId.isBlank() || secret.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "clientId and clientSecret are required")))
                return@put
            }
            // updatedAt is always set here, overriding any value the client sent, and the resolved
            // secret is saved so an edit with a blank secret does not erase the stored one.
            val saved = req.copy(clientSecret = secret, updatedAt = System.currentTimeMillis())
            ServiceRegistry.metaStore.upsertOAuthAppConfig(provider, saved)
            call.respond(saved.toResponse(provider))
        }
        delete {
            val provider = call.validProvider() ?: return@delete
            ServiceRegistry.metaStore.deleteOAuthAppConfig(provider)
            // Answers 200 with the provider name whatever the delete did, so deleting a provider
            // that was never set also succeeds.
            call.respond(HttpStatusCode.OK, mapOf("deleted" to provider))
        }
    }
}

/** The lower-cased `{provider}` when it is one of [VALID_PROVIDERS]; otherwise answers 400 and gives null. */
private suspend fun io.ktor.server.application.ApplicationCall.validProvider(): String? {
    // Lower-casing lets "Google" match "google"; a missing parameter gives null, which is not in
    // the set and so gets the 400.
    val provider = parameters["provider"]?.lowercase()
    if (provider in VALID_PROVIDERS) return provider
    respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_PROVIDER", "Provider must be one of $VALID_PROVIDERS")))
    return null
}
