package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

fun Route.auditRoutes() {
    // Paths declared in auditRoutesBlock resolve under /audit, itself nested below this route.
    route("/audit", auditRoutesBlock)
}
