/*
 * Returns the provider configuration from ProviderRegistry, serialized to a JSON element inside
 * the success envelope.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.service.ProviderRegistry
import kotlinx.serialization.json.Json

class ProvidersRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.run() {
        val config = ProviderRegistry.getProvidersConfig()
        // With encodeDefaults set, fields still at their default values are written out, and a new
        // Json instance is built on each call.
        val json = Json {
            encodeDefaults = true
        }
        call.respond(
            ApiResponse.success(
                json.encodeToJsonElement(ProviderRegistry.ProvidersConfig.serializer(), config)
            )
        )
    }
}
