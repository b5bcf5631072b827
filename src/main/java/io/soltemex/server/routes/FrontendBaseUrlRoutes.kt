/*
 * Serves the frontend base URL at /system/frontend-base-url, backed by ServiceRegistry.metaStore.
 * Every success reply uses FrontendBaseUrlResponse, where an empty url means no value is set.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * 공개 프론트엔드 베이스 URL 설정 Routes
 */
fun Route.frontendBaseUrlRoutes() {
    route("/system/frontend-base-url") {
        frontendBaseUrlHandler()
    }
}

/**
 * GET returns the stored URL ("" when none), PUT stores an http(s) URL without its trailing slash,
 * DELETE removes it.
 */
private fun Route.frontendBaseUrlHandler() {
    get {
        call.respond(FrontendBaseUrlResponse(ServiceRegistry.metaStore.getFrontendBaseUrl() ?: ""))
    }
    put {
        val url = call.receive<FrontendBaseUrlRequest>().url.trim().trimEnd('/')
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_URL", "The URL must start with http:// or https://")))
            return@put
        }
        // Reached only after validation, so a rejected PUT leaves the stored value unchanged.
        ServiceRegistry.metaStore.upsertFrontendBaseUrl(url)
        call.respond(FrontendBaseUrlResponse(url))
    }
    delete {
        ServiceRegistry.metaStore.deleteFrontendBaseUrl()
        // Echoes the same empty string that GET returns once nothing is stored.
        call.respond(FrontendBaseUrlResponse(""))
    }
}
