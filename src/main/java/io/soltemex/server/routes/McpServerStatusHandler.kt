/*
 * Answers a status request for one MCP server record: it replies store-unavailable when the
 * registry holds no store, not-found when no record matches, and otherwise success with the
 * record's status JSON, probe included.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

internal class McpServerStatusHandler {

    suspend fun createAndInvoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.context
        val store = ServiceRegistry.mcpServerStore
        if (store == null) {
            McpRoutes.respondStoreUnavailable(call)
            return
        }
        // The elvis returns respondNotFound's result, so the handler ends here when findRecord
        // yields null.
        val server = McpRoutes.findRecord(call, store) ?: return McpRoutes.respondNotFound(call)
        call.respond(ApiResponse.success(McpRoutes.statusJson(server, includeProbe = true)))
    }
}
