package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/**
 * AIA preview routes mounted under /aia.
 */
internal fun Route.aiaPreviewRoutes() {
    // Paths in aiaPreviewRoutesBlock resolve beneath /aia, relative to the receiving route.
    route("/aia", aiaPreviewRoutesBlock)
}
