/*
 * Deletes a stored MCP server for the calling user and, for an STDIO server installed from an MCPB
 * bundle, also removes its bundle directory. The store, record and access checks each end in their
 * own error response before the client is closed and the record is deleted.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.mcp.TransportType
import io.soltemex.mcp.McpBundle
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/** 서버 삭제 핸들러 (클라이언트/MCPB 번들 정리 포함). */
internal val McpDeleteLambda: suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = {
    val principal = call.principal<UserPrincipal>()!!
    val store = ServiceRegistry.instance.mcpServerStore
    if (store == null) {
        call.respondStoreUnavailable()
    } else {
        val entry = call.findServerRecord(store)
        if (entry == null) {
            call.respondServerNotFound()
        } else if (!McpRoutes.canAccess(entry, principal)) {
            call.respondForbidden()
        } else {
            // 활성 클라이언트 정리 후 삭제
            ServiceRegistry.instance.mcpClientManager?.closeServer(entry.serverId)
            val deleted = store.delete(entry.serverId)
            // MCPB 설치 서버 삭제 시: 스토어의 workingDir가 정확히 해당 번들 디렉토리일 때만 물리 삭제한다.
            if (deleted && entry.transport == TransportType.STDIO) {
                // Only a catalogId such as "mcpb:abc" yields a bundle id, here "abc"; a null id or
                // any other prefix skips directory removal.
                val bundleId = entry.catalogId?.takeIf { it.startsWith("mcpb:") }?.removePrefix("mcpb:")
                val bundleDir = bundleId?.let { McpBundle.dirOf(it) }
                if (bundleDir != null && entry.workingDir != null) {
                    // Canonical paths resolve relative segments and links, so a workingDir that
                    // points anywhere else leaves the files alone.
                    val recorded = java.io.File(entry.workingDir).canonicalPath
                    val installed = bundleDir.canonicalPath
                    if (recorded == installed) {
                        // Failures are swallowed, and the response reports only the store result.
                        runCatching { bundleDir.deleteRecursively() }
                    }
                }
            }
            call.respond(ApiResponse.success(buildJsonObject { put("deleted", deleted) }))
        }
    }
}
