package io.soltemex.server.config

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.statuspages.StatusPages

/**
 * Status Pages Configuration
 *
 * Global exception and status handling for the application.
 */
/** Locale keyed off the `Accept-Language` header. */
private fun ApplicationCall.isKorean(): Boolean = request.headers["Accept-Language"]?.startsWith("ko") ?: false

fun Application.configureStatusPages() {
    // Ktor rejects a second install, so this must run once per application.
    install(StatusPages, statusPagesConfig)
}
