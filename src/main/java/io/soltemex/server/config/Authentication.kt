package io.soltemex.server.config

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication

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
    }
}
