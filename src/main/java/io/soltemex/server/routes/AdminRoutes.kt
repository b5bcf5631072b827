package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Admin routes mounted under /admin.
 */
internal fun Route.adminRoutes() {
    // Every path declared in adminRoutesBlock is nested under /admin on this route.
    route("/admin", adminRoutesBlock)
}

/** POST /admin/dev/llm-call — an administrator's raw LLM call, on when `SOLTEMEX_DEV_LLM_CALL=true`. */
private val adminRoutesBlock: Route.() -> Unit = {
    post("/dev/llm-call") { DevLlmCallRoute().create(call) }
}
