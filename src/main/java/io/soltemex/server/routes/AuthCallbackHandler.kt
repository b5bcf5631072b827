/*
 * Handles the OAuth redirect. An "error" query parameter yields a failure page. Otherwise state,
 * code and the optional iss complete the authorization, and a connection test counts the available
 * tools. Every outcome is sent back as one HTML page.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.mcp.McpClientManager
import io.soltemex.server.registry.ServiceRegistry

/**
 * Callback endpoint that completes an OAuth authorization and reports the
 * outcome as an HTML page.
 */
fun Route.mcpOAuthCallbackRoutes() {

    get("/oauth/callback") {
        // Without a configured OAuth client, the request is answered by respondNotReady and the
        // handler returns before reading any parameters.
        val oauth = ServiceRegistry.get().mcpOAuthClient ?: run {
            McpRoutes.respondNotReady(call); return@get
        }
        val error = call.request.queryParameters["error"]
        val html = if (error != null) {
            McpRoutes.messageHtml(false, "인가가 거부되었습니다: ${call.request.queryParameters["error_description"] ?: error}")
        } else {
            try {
                // A missing state or code throws here, so the catch below turns it into a failure
                // page.
                val state = call.request.queryParameters["state"] ?: throw IllegalStateException("state missing")
                val code = call.request.queryParameters["code"] ?: throw IllegalStateException("code missing")
                val iss = call.request.queryParameters["iss"]
                val server = oauth.complete(state, code, iss)
                // A null manager or a non-Ok test outcome still reports success, just without a
                // tool count.
                val tools = ServiceRegistry.get().mcpClientManager
                    ?.testConnection(server.serverId, server.userId)
                val msg = when (tools) {
                    is McpClientManager.TestOutcome.Ok ->
                        "연결되었습니다. 도구 ${tools.tools.size}개를 쓸 수 있습니다."
                    else -> "연결되었습니다."
                }
                McpRoutes.messageHtml(true, msg, server.serverId)
            } catch (e: Exception) {
                McpRoutes.messageHtml(false, "연결하지 못했습니다: ${e.message}")
            }
        }
        call.respondText(html, ContentType.Text.Html)
    }
}
