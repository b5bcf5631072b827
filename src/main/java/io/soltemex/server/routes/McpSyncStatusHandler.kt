/*
 * Combines two catalog counts and a stored last-sync value from the catalog store with the live
 * state of ServiceRegistry.registrySync into one JSON response.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 카탈로그 개수와 레지스트리 동기화 상태를 응답한다. */
class McpSyncStatusHandler {
    suspend fun handleStatus(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) = pipelineContext.context.handleStatus(unit)
    private suspend fun ApplicationCall.handleStatus(unit: Unit) {
        val store = ServiceRegistry.mcpCatalogStore ?: run {
            respondStoreUnavailable(); return
        }
        val sync = ServiceRegistry.registrySync
        // lastSync is left out when the meta key is missing or is not a valid Long.
        val lastSync = store.getMeta("registry_last_sync")?.toLongOrNull()

        respond(ApiResponse.success(buildJsonObject {
            put("registryCount", store.count("registry"))
            put("curatedCount", store.count("curated"))
            if (lastSync != null) put("lastSync", lastSync)
            // With no registrySync object, syncing reads false and progress 0, and lastError is
            // omitted.
            put("syncing", sync?.running ?: false)
            put("progress", sync?.progress ?: 0)
            sync?.lastError?.let { put("lastError", it) }
        }))
    }
}
