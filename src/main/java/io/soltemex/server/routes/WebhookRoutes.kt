package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/**
 * 외부 웹훅 라우트 (/webhooks).
 */
fun Route.webhookRoutes() {
    // Routes declared inside this block inherit the /webhooks path prefix.
    route("/webhooks") {
    }
}
