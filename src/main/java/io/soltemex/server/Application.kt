package io.soltemex.server

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.websocket.WebSockets
import io.soltemex.server.config.Edition
import io.soltemex.server.config.configureAuthentication
import io.soltemex.server.config.configureContentNegotiation
import io.soltemex.server.config.configureCors
import io.soltemex.server.config.configureRouting
import io.soltemex.server.config.configureStatusPages
import io.soltemex.server.registry.ServiceRegistry

/**
 * Starts the soltemex API server on the port `SOLTEMEX_PORT` names (default 8777).
 */
fun main() {
    val port = System.getenv("SOLTEMEX_PORT")?.toIntOrNull() ?: 8777
    embeddedServer(Netty, port = port, host = "0.0.0.0", module = Application::module).start(wait = true)
}

/**
 * The server's module, shared by [main] and the tests.
 */
fun Application.module() {
    Edition.initializeEarly()
    ServiceRegistry.start()
    Edition.initialize(ServiceRegistry.metaStore)
    ServiceRegistry.startBootJobs()
    configureContentNegotiation(this)
    configureCors(this)
    configureAuthentication()
    configureStatusPages()
    install(WebSockets)
    configureRouting(this)
}
