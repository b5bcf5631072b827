package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.util.concurrent.atomic.AtomicReference

// The single handoff currently waiting to be picked up, if any.
private val pendingHandoff = AtomicReference<PendingHandoff?>(null)

// How long a pending handoff stays valid: 10 minutes.
private const val PENDING_TTL_MS = 600000L

// Accepted shapes of the code and state values.
private val CODE = Regex("^[A-Za-z0-9_-]{20,128}$")
/**
 * Same URL-safe alphabet as CODE but allows state down to 16 characters; the anchors force the
 * whole value to match, rejecting surrounding text.
 */
private val STATE = Regex("^[A-Za-z0-9_-]{16,128}$")

/**
 * Desktop auth routes.
 *
 * - GET /desktop-auth
 * - GET /api/v2/desktop-auth/pending
 */
fun Route.desktopAuthRoutes() {
    get("/desktop-auth", DesktopAuthRouteHandler())

    get("/api/v2/desktop-auth/pending", PendingHandoffRouteHandler())
}
