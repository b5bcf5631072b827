/*
 * Mounts the download routes directly; no authentication block is added by this group.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Download group: session file download by path and token, and /files/download.
 */
object RouteGroupN {
    fun registerRoutes(route: Route) {
        route.defineDownloadRoutes()
    }
}
