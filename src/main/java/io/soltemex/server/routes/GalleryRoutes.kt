package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.governor.aia.AiaGallery
import io.soltemex.server.registry.SoltemexRegistry

fun Route.galleryRoutes() {
    route("/gallery") {}
}

// Gallery lives under the sandbox root; null when it cannot be opened.
private fun getGallery(): AiaGallery? {
    // Any exception, including from the registry lookup, is swallowed, so callers must handle
    // null.
    return try {
        val galleryDir = SoltemexRegistry.sandboxManager.sandboxRoot.resolve("gallery")
        AiaGallery(galleryDir)
    } catch (e: Exception) {
        null
    }
}
