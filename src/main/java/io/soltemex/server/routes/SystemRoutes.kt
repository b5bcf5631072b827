package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

fun Route.systemRoutes() {
    route("/system") {
        RouteRegistrar.registerRoutes(this)
    }
}
