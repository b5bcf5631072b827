package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Core engine group: system routes (register, credentials, LLM decide/generate, plug-in action), executor/gate/persona/capability listings, host tools and the local-tool callbacks under /system.
 */
object RouteGroupD {
    fun registerRoutes(route: Route) {

    }
}
