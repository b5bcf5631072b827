package io.soltemex.server.config

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.bearer

/**
 * SOLTEMEX Authentication Configuration
 *
 * Provider names:
 * - JWT Bearer
 * - API Key
 */

const val AUTH_JWT = "auth-jwt"
/**
 * Provider name for API key authentication, kept distinct from AUTH_JWT.
 */
const val AUTH_APIKEY = "auth-apikey"

fun Application.configureAuthentication() {
    install(Authentication) {
        // The providers the routes name exist so the routes can be registered; until the JWT and
        // API-key checks are installed here (issue 4), they accept no credential.
        bearer(AUTH_JWT) { authenticate { null } }
        bearer(AUTH_APIKEY) { authenticate { null } }
    }
}
