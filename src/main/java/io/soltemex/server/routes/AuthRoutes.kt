package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

fun Route.authRoutes() {
    // Paths declared in authRoutesBlock resolve under /auth, itself nested below this route.
    route("/auth", authRoutesBlock)
}
