package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/**
 * 공개 프론트엔드 베이스 URL 설정 Routes
 */
fun Route.frontendBaseUrlRoutes() {
    // Path is appended to any enclosing route's prefix, not absolute.
    route("/system/frontend-base-url") {
        frontendBaseUrlHandler()
    }
}
