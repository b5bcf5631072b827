/*
 * Lists the executors held by the service registry and returns them inside an ApiResponse success
 * that wraps an ExecutorsResponse.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.system.ExecutorInfo
import io.soltemex.server.dto.system.ExecutorsResponse
import io.soltemex.server.registry.ServiceRegistry

suspend fun PipelineContext<Unit, ApplicationCall>.runExecutorsListHandler() {
    // Each registry executor is copied field by field into an ExecutorInfo, in the order the
    // registry returns them. An empty registry yields an empty list.
    val executors = ServiceRegistry.instance.executors().map { executor ->
        ExecutorInfo(
            executorId = executor.executorId,
            executorType = executor.executorType,
            supportedStepTypes = executor.supportedStepTypes,
            status = executor.status,
        )
    }

    val response = ApiResponse.success(ExecutorsResponse(executors = executors))

    call.respond(response)
}
