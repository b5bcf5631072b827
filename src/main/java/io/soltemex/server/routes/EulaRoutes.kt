package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/**
 * This extension function on Route mounts under whatever parent route calls it, so "/eula" is
 * relative to that parent.
 */
fun Route.eulaRoutes() {
    route("/eula") {
    }
}
