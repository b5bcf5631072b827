/*
 * Installs ContentNegotiation with contentNegotiationConfig so routes can convert request and
 * response bodies through it.
 */
package io.soltemex.server.config

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation

/**
 * Serialization Configuration
 *
 * Installs ContentNegotiation.
 */
fun Application.configureSerialization() {
    install(ContentNegotiation, contentNegotiationConfig)
}
