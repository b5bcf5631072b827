/*
 * Handles an authenticated request to begin OAuth for an MCP server the caller owns. It checks
 * that the server store and OAuth client are configured and loads the owned server row. It builds
 * the callback URI from an optional redirectBase in the JSON body. The row, the user id, and the
 * resource metadata and scope hint from the last AUTH_REQUIRED challenge go to the OAuth client.
 * On success the consent details are returned in an ApiResponse, and any failure becomes a 502.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.mcp.HttpMcpTransport
import io.soltemex.mcp.McpOAuthException
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Starts the OAuth authorization for an owned MCP server and returns the consent URL as JSON.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.createOAuthStartHandler() {
                // The non-null assertion assumes this handler only runs behind authentication;
                // without a UserPrincipal it throws.
                val user = call.principal<UserPrincipal>()!!
                val store = ServiceRegistry.instance.mcpServerStore
                if (store == null) { call.respondStoreUnavailable(); return@createOAuthStartHandler }
                val oauth = ServiceRegistry.instance.mcpOAuthClient
                // A missing OAuth client gets the same store-unavailable response as a missing
                // store.
                if (oauth == null) { call.respondStoreUnavailable(); return@createOAuthStartHandler }
                val row = call.requireOwnedMcpServer(store)
                    ?: run { call.respondServerNotFound(); return@createOAuthStartHandler }

                // Externally reachable base for the callback; a missing or unreadable body falls back
                // to the server's own base.
                val base = (runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
                    ?.get("redirectBase") as? JsonPrimitive)?.contentOrNull?.trimEnd('/')
                    ?: mcpExternalBase(call)
                // Trailing slashes are trimmed first, so a redirectBase of "B//" yields
                // "B/api/v2/mcp/oauth/callback".
                val redirectUri = "$base/api/v2/mcp/oauth/callback"

                // The stored challenge is only used while the server reports AUTH_REQUIRED.
                val challenge = row.lastError?.takeIf { row.lastStatus == "AUTH_REQUIRED" }

                try {
                    // A non-numeric userId throws here and is reported through the generic
                    // MCP_OAUTH_START_FAILED branch.
                    val userId = user.userId.toLong()
                    val elicit = HttpMcpTransport.parseResourceMetadata(challenge)
                    val prefillScope = challenge?.let {
                        // Takes the first quoted scope value. For example, a challenge containing
                        // scope="read write" gives "read write", and an unquoted scope gives null.
                        Regex("""scope\s*=\s*"([^"]+)"""").find(it)?.groupValues?.get(1)
                    }
                    val start = oauth.start(row, userId, redirectUri, elicit, prefillScope)
                    // The row is switched to OAUTH only after start succeeds and only when it
                    // differs, so a failed start leaves authType unchanged.
                    if (row.authType != "OAUTH") store.save(row.copy(authType = "OAUTH"))
                    // Return the consent URL as JSON rather than redirecting.
                    call.respond(ApiResponse.success(buildJsonObject {
                        put("authorizationUrl", start.authorizationUrl)
                        put("issuer", start.issuer)
                        put("registration", start.registration)
                        put("redirectUri", redirectUri)
                    }))
                } catch (e: McpOAuthException) {
                    // McpOAuthException keeps its own error code, and a null message becomes
                    // "failed".
                    call.response.status(HttpStatusCode.BadGateway)
                    call.respond(ApiResponse.failure<Unit>(ApiError(e.code, e.message ?: "failed")))
                } catch (e: Exception) {
                    call.response.status(HttpStatusCode.BadGateway)
                    call.respond(ApiResponse.failure<Unit>(ApiError("MCP_OAUTH_START_FAILED", e.message ?: "failed")))
                }
}
