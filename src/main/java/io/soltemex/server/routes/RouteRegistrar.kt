/*
 * Maps five HTTP paths to their handlers: POST for registration, LLM decide, LLM generate and
 * plugin action, and GET for credential lookup by serviceType.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * 등록, 자격 증명 조회, LLM 판단/생성, 플러그인 액션 라우트를 등록한다.
 */
object RouteRegistrar {

    /**
     * As an extension on Route, these paths attach under whichever parent route calls it.
     */
    fun Route.registerRoutes() {
        post("/register") { RegisterRoute.handle(call) }
        get("/credential/{serviceType}") { CredentialRoute.handle(call) }
        post("/llm-decide") { LlmDecideRoute.create(call) }
        post("/llm-generate") { LlmGenerateRoute.create(call) }
        post("/plugin-action") { PluginInvokeRoute.create(call) }
    }
}
