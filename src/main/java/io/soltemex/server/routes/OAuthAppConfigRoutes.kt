package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.platform.model.OAuthAppConfig

// ============================================================================
// Valid providers
// ============================================================================

private val VALID_PROVIDERS = setOf("google", "microsoft", "kakao")

// ============================================================================
// Helper
// ============================================================================

private fun OAuthAppConfig.toResponse(provider: String): OAuthAppConfigResponse {
    // The raw secret is never put in the response. "***" only shows that a secret is set, and a
    // blank secret maps to "" so callers can tell set from unset.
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
    // Every route added by oauthAppConfigHandler sits under this path prefix.
    route("/system/oauth-app") {
        oauthAppConfigHandler()
    }
}
