package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Exec-token filter: authenticates calls made with the session exec token (SOLTEMEX_EXEC_TOKEN) that scripts and tools started by the server carry.
 */
object ExecTokenAuthenticator {
    fun registerRoutes(route: Route) {

    }
}
