package io.soltemex.server.config

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.plugins.cors.routing.CORS

/**
 * SOLTEMEX CORS Configuration
 *
 * Desktop mode: localhost + tauri.localhost only.
 * Dev mode (SOLTEMEX_ENV != production): manual CORS, all origins allowed.
 * Production: CORS plugin.
 */

fun Application.configureCors() {
    // Desktop is checked first, so a desktop edition gets the restricted setup whatever SOLTEMEX_ENV
    // says.
    val desktop = isDesktop()
    val env = System.getenv("SOLTEMEX_ENV")
    println("[CORS] isDesktop=$desktop SOLTEMEX_ENV=$env")
    if (desktop) {
        install(CORS) {
        }
        println("[CORS] Desktop mode: localhost + tauri.localhost only")
    } else if (env != "production") {
        // Any value other than exactly "production", including an unset variable, takes this
        // all-origins branch.
        intercept(ApplicationCallPipeline.Plugins) {
        }
        println("[CORS] Dev mode: manual CORS (all origins allowed)")
    } else {
        install(CORS) {
        }
    }
}
