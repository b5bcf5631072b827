/*
 * Answers a GET with a catalogue of what the server can execute. Built-in step executors and
 * plugins are read from two registries, each is mapped to a CapabilityInfo, and both lists are
 * returned in one success response.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.execution.StepType
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.system.CapabilitiesResponse
import io.soltemex.server.dto.system.CapabilityInfo
import io.soltemex.server.registry.ServiceRegistry

fun Route.capabilitiesApi() {
    get {
        // Plugin-backed executors are reported from the plugin registry below
        val executors = ServiceRegistry.instance.executorRegistry().all()
            .filter { it.stepType != StepType.PLUGIN }
            .map {
                // Executor entries use the step type's name as both type and stepType, and the
                // executor's own type string as id.
                CapabilityInfo(
                    type = it.stepType.name,
                    id = it.type,
                    name = it.name,
                    stepType = it.stepType.name,
                    riskLevel = it.riskLevel.name,
                    capabilities = it.capabilities.map { c -> c.name },
                    description = it.description,
                    idempotent = it.idempotent
                )
            }

        // Each plugin becomes one entry whose type and id are both its pluginId, with the
        // remaining fields taken from its meta.
        val plugins = ServiceRegistry.instance.pluginRegistry().all()
            .map {
                CapabilityInfo(
                    type = it.plugin.pluginId,
                    id = it.plugin.pluginId,
                    name = it.meta.name,
                    stepType = StepType.PLUGIN.name,
                    riskLevel = it.meta.riskLevel.name,
                    capabilities = it.meta.capabilities.map { c -> c.name },
                    description = it.meta.description,
                    idempotent = it.meta.idempotent
                )
            }

        // Executors and plugins stay in separate lists in the response rather than being merged.
        call.respond(ApiResponse.success(CapabilitiesResponse(executors, plugins)))
    }
}
