/*
 * Installs Ktor's ContentNegotiation with a kotlinx JSON codec that pretty-prints output, accepts
 * lenient input, skips unknown incoming keys and writes properties still at their default values.
 */
package io.soltemex.server.config

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import kotlinx.serialization.json.Json

fun configureContentNegotiation(application: Application) {
    application.install(ContentNegotiation) {
        json(Json {
            prettyPrint = true
            isLenient = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        })
    }
}
