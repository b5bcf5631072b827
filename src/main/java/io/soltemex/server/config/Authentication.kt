package io.soltemex.server.config

import io.ktor.http.auth.HttpAuthHeader
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.AuthenticationContext
import io.ktor.server.auth.AuthenticationFailedCause
import io.ktor.server.auth.UnauthorizedResponse
import io.ktor.server.auth.parseAuthorizationHeader
import io.ktor.server.response.respond
import io.soltemex.auth.AuthScheme
import io.soltemex.server.service.DesktopAccounts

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

/**
 * Installs both providers; each yields a [UserPrincipal].
 *
 * - `auth-jwt`: `Authorization: Bearer <token>` verified by [JwtConfig]. In the desktop app, a
 *   loopback call carrying the launch secret ([DesktopGuard2]) and no token is the PC's account
 *   user ([DesktopAccounts.tokenUser]), since the desktop has no login route of its own.
 * - `auth-apikey`: the raw key in [ApiKeyResolver.HEADER], looked up in the platform store.
 */
fun Application.configureAuthentication() {
    install(Authentication) {
        provider(AUTH_JWT) {
            authenticate { context ->
                val token = bearerToken(context.call)
                val principal = if (token != null) JwtConfig.principalOf(token) else desktopPrincipal(context.call)
                if (principal != null) context.principal(principal)
                else context.deny(AUTH_JWT, token == null)
            }
        }
        provider(AUTH_APIKEY) {
            authenticate { context ->
                val key = context.call.request.headers[ApiKeyResolver.HEADER]?.trim()?.takeIf { it.isNotEmpty() }
                val principal = key?.let { ApiKeyResolver.resolve(it) }
                if (principal != null) context.principal(principal)
                else context.deny(AUTH_APIKEY, key == null)
            }
        }
    }
}

/** The token of an `Authorization: Bearer` header, or null. */
private fun bearerToken(call: ApplicationCall): String? {
    val header = runCatching { call.request.parseAuthorizationHeader() }.getOrNull() as? HttpAuthHeader.Single ?: return null
    return header.blob.takeIf { header.authScheme.equals("Bearer", ignoreCase = true) && it.isNotBlank() }
}

/** The desktop's account user, for a call that passes the desktop launch guard; null elsewhere. */
private fun desktopPrincipal(call: ApplicationCall): UserPrincipal? {
    if (!DesktopGuard2.isDesktopMode() || !isDesktop() || !DesktopGuard2.isAuthorized(call)) return null
    val user = DesktopAccounts.tokenUser() ?: return null
    return UserPrincipal(user.userId.toString(), JwtConfig.rolesOf(user), authType = AuthScheme.JWT)
}

/** Records the failure; the challenge answers 401 with a Bearer challenge. */
private fun AuthenticationContext.deny(provider: String, noCredentials: Boolean) {
    val cause = if (noCredentials) AuthenticationFailedCause.NoCredentials else AuthenticationFailedCause.InvalidCredentials
    challenge(provider, cause) { challenge, call ->
        call.respond(UnauthorizedResponse(HttpAuthHeader.Parameterized("Bearer", mapOf(HttpAuthHeader.Parameters.Realm to JwtConfig.REALM))))
        challenge.complete()
    }
}
