/*
 * Gives the MCP server routes one failure shape: ApiResponse.failure wrapping an ApiError with a
 * fixed code and status. It also holds the lookup from path to record, the access check built on
 * it, and the JSON a record is shown as. requireOwnedMcpServer returns null for a missing server,
 * a disallowed one and an unauthenticated caller alike.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.plugins.origin
import io.ktor.server.response.respond
import io.soltemex.mcp.JdbcMcpServerStore
import io.soltemex.mcp.McpServerRecord
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/*
 * Shared answers, lookups and JSON of the MCP server routes.
 */

/** Answers a failed MCP request with [status] and an [ApiError] body. */
internal suspend fun ApplicationCall.respondMcpError(status: HttpStatusCode, code: String, message: String) =
    respond(status, ApiResponse.failure<Unit>(ApiError(code, message)))

/** The MCP stores or the client pool are not there (no platform database). */
internal suspend fun ApplicationCall.respondStoreUnavailable() =
    respondMcpError(HttpStatusCode.ServiceUnavailable, "MCP_NOT_CONFIGURED", "MCP is not configured on this server")

/**
 * 503 when registry sync is not set up; this code is separate from MCP_NOT_CONFIGURED.
 */
internal suspend fun ApplicationCall.respondSyncNotConfigured() =
    respondMcpError(HttpStatusCode.ServiceUnavailable, "MCP_SYNC_NOT_CONFIGURED", "MCP registry sync is not configured")

internal suspend fun ApplicationCall.respondServerNotFound() =
    respondMcpError(HttpStatusCode.NotFound, "MCP_SERVER_NOT_FOUND", "MCP server not found")

/**
 * 403 with a fixed message for every MCP server the caller may not act on.
 */
internal suspend fun ApplicationCall.respondForbidden() =
    respondMcpError(HttpStatusCode.Forbidden, "FORBIDDEN", "not allowed for this MCP server")

/** The scope an update asks for is one the caller may not write. */
internal suspend fun ApplicationCall.respondInvalidScope() =
    respondMcpError(HttpStatusCode.BadRequest, "INVALID_SCOPE", "this scope is not allowed for you")

/** The server the path names (`{id}`, or `{serverId}` on the update route), or null. */
internal fun ApplicationCall.findServerRecord(store: JdbcMcpServerStore): McpServerRecord? =
    (parameters["id"] ?: parameters["serverId"])?.let { store.get(it) }

/**
 * The server the path names, when the caller may use it: a SYSTEM server, their own, their
 * project's, or any for an administrator. OAuth tokens are kept per user, so each user authorizes
 * a shared server for themselves.
 */
internal fun ApplicationCall.requireOwnedMcpServer(store: JdbcMcpServerStore): McpServerRecord? {
    // A call without a UserPrincipal gets null, the same as a missing server.
    val user = principal<UserPrincipal>() ?: return null
    // SYSTEM servers pass for any signed-in user; any other scope is decided by
    // McpRoutes.canAccess.
    return findServerRecord(store)?.takeIf { it.scope == "SYSTEM" || McpRoutes.canAccess(it, user) }
}

/**
 * A server with no owner, or a non-numeric user id, never gives an owner. E.g. ownerUserId 7 and
 * userId "7" match.
 */
internal fun McpServerRecord.isOwner(user: UserPrincipal): Boolean =
    ownerUserId != null && ownerUserId == user.userId.toLongOrNull()

/** This server's own base URL (scheme, host, port), for the OAuth redirect. */
internal fun mcpExternalBase(call: ApplicationCall): String =
    call.request.origin.let { "${it.scheme}://${it.serverHost}:${it.serverPort}" }

/**
 * A server as the routes show it: header and environment names only, never their values; the
 * tool list (with each tool's policy) when [includeTools].
 */
internal fun toServerJson(record: McpServerRecord, includeTools: Boolean = true): JsonObject = buildJsonObject {
    put("serverId", record.serverId)
    put("scope", record.scope)
    put("ownerUserId", record.ownerUserId)
    put("projectId", record.projectId)
    put("name", record.name)
    put("transport", record.transport.name)
    put("url", record.url)
    put("command", record.command)
    // Each of these three arrays is written by a builder object, invoked as a function with this
    // array builder as its receiver.
    putJsonArray("args") { with(StringListBuilder(record)) { this@putJsonArray() } }
    putJsonArray("headerKeys") { with(PolicyKeysBuilder(record)) { this@putJsonArray() } }
    putJsonArray("envKeys") { with(OptionKeysBuilder(record)) { this@putJsonArray() } }
    put("workingDir", record.workingDir)
    put("enabled", record.enabled)
    put("authType", record.authType)
    put("catalogId", record.catalogId)
    put("era", record.era)
    put("protocolVersion", record.protocolVersion)
    // serverInfo is stored as text and embedded as parsed JSON. The key is left out when the value
    // is null or doesn't parse.
    record.serverInfo?.let { info -> runCatching { Json.parseToJsonElement(info) }.getOrNull()?.let { put("serverInfo", it) } }
    put("lastStatus", record.lastStatus)
    put("lastError", record.lastError)
    put("toolsUpdatedAt", record.toolsUpdatedAt)
    put("createdAt", record.createdAt)
    put("updatedAt", record.updatedAt)
    // Copied key by key; an empty policy still gives an empty object.
    putJsonObject("toolPolicy") { record.toolPolicy.forEach { (k, v) -> put(k, v) } }
    // Without includeTools the "tools" key is absent, not an empty array.
    if (includeTools) putJsonArray("tools") { with(ToolsArrayBuilder(record)) { this@putJsonArray() } }
}

/** Each value once, in first-seen order. */
internal fun JsonArrayBuilder.writeDistinctStrings(values: List<String>) {
    // E.g. [a, b, a] gives [a, b].
    values.distinct().forEach { add(it) }
}
