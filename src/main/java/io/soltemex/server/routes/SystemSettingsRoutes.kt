/*
 * Serves and updates the project creation mode held in the platform store. Both handlers answer
 * 503 PLATFORM_UNAVAILABLE when the store is absent. PUT reads, validates and writes the settings,
 * then reads them back, so the response shows what was actually stored.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.platform.model.SystemSettings
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * GET /system/settings — the install's system settings; PUT saves them ([UpdateSystemSettingsRequest]:
 * an omitted field keeps its value; projectCreationMode is ALL, ALLOWED or ADMIN_ONLY).
 */
fun Route.systemSettingsRoutes() {
    route("/system/settings") {
        get {
            val store = ServiceRegistry.platformStore ?: return@get call.respond(HttpStatusCode.ServiceUnavailable,
                ApiResponse.failure<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
            call.respond(SystemSettingsResponse(store.getSystemSettings().projectCreationMode))
        }
        put {
            val store = ServiceRegistry.platformStore ?: return@put call.respond(HttpStatusCode.ServiceUnavailable,
                ApiResponse.failure<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
            val req = call.receive<UpdateSystemSettingsRequest>()
            // An omitted mode falls back to the stored one, which passes the check below and
            // rewrites the same value.
            val mode = req.projectCreationMode ?: store.getSystemSettings().projectCreationMode
            // A mode equal to none of the three constants is answered with 400 INVALID_MODE before
            // anything is written.
            if (mode !in setOf(SystemSettings.MODE_ALL, SystemSettings.MODE_ALLOWED, SystemSettings.MODE_ADMIN_ONLY)) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_MODE",
                    "projectCreationMode must be ALL, ALLOWED or ADMIN_ONLY")))
                return@put
            }
            // copy changes only the mode, so every other SystemSettings field is written back as
            // it was stored.
            store.upsertSystemSettings(store.getSystemSettings().copy(projectCreationMode = mode))
            call.respond(SystemSettingsResponse(store.getSystemSettings().projectCreationMode))
        }
    }
}
