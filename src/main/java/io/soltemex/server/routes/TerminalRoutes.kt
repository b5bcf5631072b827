package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.config.UserPrincipal

fun Route.terminalRoutes() {
    route("/sessions/{id}", sessionRoute)
}

/**
 * Blank tokens, failed verification and tokens without a userId all give null instead of throwing.
 */
private fun verifyToken(token: String): UserPrincipal? {
    if (token.isBlank()) return null
    return try {
        val decoded = JwtConfig.verifier.verify(token)
        val userId = decoded.getClaim("userId").asString() ?: return null
        // Tokens without a roles claim get the single role "user".
        val roles = decoded.getClaim("roles").asList(String::class.java) ?: listOf("user")
        UserPrincipal(userId = userId, roles = roles)
    } catch (_: Exception) {
        null
    }
}
