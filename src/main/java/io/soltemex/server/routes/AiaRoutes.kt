package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.governor.aia.SlideTemplates

// ============================================================================
// AIA Routes — AIA 정적 리소스 (슬라이드 등)
// ============================================================================

object AiaRoutes {
    /**
     * Runs inside with(route), so the nested route and get calls attach to the Route the caller
     * passes in.
     */
    fun register(route: Route) = with(route) {
        // Paths below nest under this prefix, so the endpoint is served at GET /aia/slide-preview.
        route("/aia") {
            get("/slide-preview") {
                // No request parameters are read; the slideTemplate text is sent as is, with an
                // HTML content type.
                call.respondText(SlideTemplates.slideTemplate, ContentType.Text.Html)
            }
        }
    }
}
