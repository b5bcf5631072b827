package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

internal object GateLogsHandler {

    suspend fun runPipeline(context: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val call = context.call

        val logStore = ServiceRegistry.instance.logStore()
        // Each entry is flattened to a map; denyCode passes through as is and timestamp is sent in
        // its toString form.
        val logs = logStore.getAllEntries().map { log ->
            mapOf(
                "logId" to log.logId,
                "gate" to log.gateName,
                "requestId" to log.requestId,
                "result" to log.result,
                "denyCode" to log.denyCode,
                "timestamp" to log.timestamp.toString()
            )
        }

        // Every stored entry is returned in one response, in store order.
        call.respond(ApiResponse.success(mapOf("logs" to logs)))
    }
}
