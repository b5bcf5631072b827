package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse

object AuthRouteConfig {
    /**
     * Ktor prefers the constant "/server-info" over "/{id}", so it is never read as an id.
     */
    fun Route.configureAuthRoutes() {
        // FirstSuccessful admits a request carrying either a JWT or an API key, trying providers
        // in listed order.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            post { CreateSessionHandler.handle(call) }
            get { ListSessionsHandler.handle(call) }
            get("/{id}") { GetSessionHandler.handle(call) }
            patch("/{id}") { UpdateSessionHandler.handle(call) }
            delete("/{id}") { DeleteSessionHandler.handle(call) }
            post("/{id}/chat") { ChatHandler.handle(call) }
            post("/{id}/upload-file") { UploadFileHandler.handle(call) }
            post("/{id}/abort") { AbortHandler.handle(call) }
            get("/server-info") {
                // This !! holds only if both providers set a UserPrincipal; any other principal
                // type throws here.
                val principal = call.principal<UserPrincipal>()!!
                val dto = AiSessionRoutes.buildServerInfo(principal.userId)
                call.respond(ApiResponse.success(dto))
            }
            get("/{id}/state") { StateHandler.handle(call) }
            get("/{id}/statistics") { StatisticsHandler.handle(call) }
            get("/{id}/history") { HistoryHandler.handle(call) }
            post("/{id}/control") { ControlRouteHandler.handle(call) }
        }
    }
}
