package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.system.GateInfo
import io.soltemex.server.dto.system.GatesResponse
import io.soltemex.server.registry.ServiceRegistry

internal object GatesHandler {

    suspend fun runPipeline(context: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val call = context.call

        // Each registered gate maps to GateInfo, with gateName sent as name and registry order
        // kept.
        val gates = ServiceRegistry.instance.listGates().map { gate ->
            GateInfo(
                gateId = gate.gateId,
                name = gate.gateName,
                priority = gate.priority,
                status = gate.status
            )
        }

        // An empty registry still yields a success with an empty gates list.
        call.respond(ApiResponse.success(GatesResponse(gates = gates)))
    }
}
