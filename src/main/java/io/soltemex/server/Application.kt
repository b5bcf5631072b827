/*
 * Boots the server: main records the start time, opens a log file and picks the port, then runs
 * the Ktor module. The module starts services before it installs the HTTP features and routes.
 */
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
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Starts the soltemex API server on the port `SOLTEMEX_PORT` names (default 8777). The start time
 * is kept for `/system/info`'s uptime; the console output is also written to the day's engine log
 * (`~/.soltemex/data/logs/soltemex-server-YYYYMMDD.log`) that problem reports read.
 */
fun main() {
    System.setProperty("soltemex.startTime", System.currentTimeMillis().toString())
    val logs = File(System.getProperty("user.home"), ".soltemex/data/logs").apply { mkdirs() }
    // The file is opened in append mode, so restarts on the same day add to the same log. Its name
    // comes from the date at startup, so a server running past midnight keeps writing to the first
    // day's file.
    val log = FileOutputStream(File(logs, "soltemex-server-${LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)}.log"), true)
    System.setOut(PrintStream(TeeOutputStream(System.out, log), true, Charsets.UTF_8))
    System.setErr(PrintStream(TeeOutputStream(System.err, log), true, Charsets.UTF_8))
    // A missing or non-numeric SOLTEMEX_PORT falls back to 8777; the server listens on all
    // interfaces.
    val port = System.getenv("SOLTEMEX_PORT")?.toIntOrNull() ?: 8777
    embeddedServer(Netty, port = port, host = "0.0.0.0", module = Application::module).start(wait = true)
}

/**
 * The server's module, shared by [main] and the tests.
 */
fun Application.module() {
    // Order matters here: the registry must be started before Edition.initialize reads its
    // metaStore. Boot jobs start only after that, and before any route is configured.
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
