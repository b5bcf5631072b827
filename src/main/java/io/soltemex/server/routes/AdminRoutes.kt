package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/**
 * Admin routes mounted under /admin.
 */
internal fun Route.adminRoutes() {
    // Every path declared in adminRoutesBlock is nested under /admin on this route.
    route("/admin", adminRoutesBlock)
}
