package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

// ============================================================
// 사용자 개인 Inlet Routes
// ============================================================

fun Route.userInletRoutes() {
    // Groups the caller's own inlet endpoints under the /inlets/mine path.
    route("/inlets/mine") {
    }
}
