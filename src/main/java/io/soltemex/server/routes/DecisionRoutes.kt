package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/**
 * Decision API routes, mounted under /decisions.
 */
fun Route.decisionRoutes() {
    // DecisionsRouteHandler acts as the builder, so its routes nest under /decisions.
    route("/decisions", DecisionsRouteHandler)
}
