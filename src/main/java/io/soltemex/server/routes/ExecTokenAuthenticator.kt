/*
 * Lets callers that hold the session exec token authenticate. registerRoutes mounts the P-Line
 * routes on the given Route. Their handlers, like the LLM routes, call authenticate to turn the
 * request headers into PLineClaims or null. A failure at any step gives null and never throws.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.soltemex.server.config.JwtConfig

/**
 * Exec-token filter: authenticates calls made with the session exec token (SOLTEMEX_EXEC_TOKEN) that scripts and tools started by the server carry.
 *
 * The exec token is a token of [JwtConfig] (claims `userId`, `projectId`, `sessionId`), sent in
 * [HEADER] or as `Authorization: Bearer`; it is verified, never only decoded.
 */
object ExecTokenAuthenticator {

    /** Header the session's scripts send their exec token in. */
    const val HEADER = "X-Exec-Token"

    fun registerRoutes(route: Route) {
        // P-Line routes (/api/v2/pline, at the root): their callers carry the exec token.
        route.plineRoutes()
    }

    /** The claims of the call's verified exec token; null when there is none or it doesn't verify. */
    fun authenticate(call: ApplicationCall): PLineClaims? {
        // X-Exec-Token wins when present and non-blank. Otherwise the Authorization header is used
        // only if it starts with "Bearer " in any case, and those 7 characters are cut off. With
        // neither, the result is null.
        val token = call.request.headers[HEADER]?.trim()?.takeIf { it.isNotEmpty() }
            ?: call.request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
                ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        return try {
            // Signature and claims are checked by JwtConfig's verifier. A failed check throws, and
            // the catch below turns that into null.
            val decoded = JwtConfig.verifier().verify(token)
            // A token that verifies still needs a numeric string userId: "42" becomes 42, while
            // "abc" or a missing claim returns null.
            val userId = decoded.getClaim("userId").asString()?.toLongOrNull() ?: return null
            PLineClaims(
                userId = userId,
                projectId = decoded.getClaim("projectId").asLong(),
                sessionId = decoded.getClaim("sessionId").asString()
            )
        } catch (_: Exception) {
            null
        }
    }
}
