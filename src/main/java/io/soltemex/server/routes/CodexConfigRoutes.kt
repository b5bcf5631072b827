package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.platform.model.CodexConfig

fun Route.codexConfigRoutes() {
    route("/system/codex") {
    }
}

/**
 * Copies each CodexConfig field by name into the serializable response, keeping the timestamps as
 * the same Long values.
 */
private fun CodexConfig.toResponse(): CodexConfigResponse {
    return CodexConfigResponse(
        binaryPath = binaryPath,
        workingDirectory = workingDirectory,
        defaultModel = defaultModel,
        active = active,
        lastSeen = lastSeen,
        updatedAt = updatedAt
    )
}
