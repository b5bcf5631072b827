package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.system.PersonaInfo
import io.soltemex.server.dto.system.PersonasResponse
import io.soltemex.server.registry.ServiceRegistry

internal object PersonasHandler {

    suspend fun runPipeline(context: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val call = context.call

        // Each registry persona becomes the PersonaInfo the route sends.
        val personas = ServiceRegistry.instance.listPersonas().map {
            PersonaInfo(
                id = it.id,
                name = it.name,
                role = it.role,
                provider = it.provider
            )
        }

        // An empty registry still yields a success with an empty personas list.
        call.respond(ApiResponse.success(PersonasResponse(personas = personas)))
    }
}
