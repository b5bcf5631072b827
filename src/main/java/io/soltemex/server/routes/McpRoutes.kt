package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.mcp.CommandResolver
import io.soltemex.mcp.JdbcMcpServerStore
import io.soltemex.mcp.McpClientManager
import io.soltemex.mcp.McpServerRecord
import io.soltemex.mcp.McpTransportType
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * MCP API Routes: the registry catalog (`/mcp/registry`), the registered servers
 * (`/mcp/servers`), the `.mcpb` bundle upload (`/mcp/bundles`) and the OAuth callback.
 */
object McpRoutes {

    fun registerRoutes(route: Route) = with(route) {
        route("/mcp") {
            route("/registry") { configureAuth() }
            route("/servers") { configureServers() }
            route("/bundles") { AuthRouteConfigurer.installAuthRoutes(this) }
            // The browser comes back here from the authorization server, without a token.
            mcpOAuthCallbackRoutes()
        }
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            mcpServerUpdateRoute()
        }
    }

    fun Route.configureAuth() {
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {

            get {
                McpSearchHandler().handleSearch(this, it)
            }

            get("/status") {
                McpSyncStatusHandler().handleStatus(this, it)
            }

            post("/pin") {
                // jsonObject throws if the body is not a JSON object.
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                // A missing, null or non-string "command" becomes an empty string.
                val command = (body["command"] as? JsonPrimitive)?.contentOrNull ?: ""
                // Non-string entries of "args" are skipped
                val args = (body["args"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    ?: emptyList()
                // Resolution runs on the IO dispatcher so that any blocking work stays off the
                // request thread.
                val result = withContext(Dispatchers.IO) {
                    CommandResolver.resolve(command, args)
                }
                call.respond(ApiResponse.success(buildJsonObject {
                    putJsonArray("args") {
                        result.args.forEach { add(it) }
                    }
                    // "pinned" and "registry" are left out of the response when null.
                    result.pinned?.let { put("pinned", it) }
                    result.registry?.let { put("registry", it) }
                }))
            }

            post("/sync") {
                val registrySync = ServiceRegistry.instance.registrySync
                if (registrySync == null) {
                    call.respondSyncNotConfigured()
                } else {
                    // Only the exact value "true" selects a full sync; any other value or no
                    // parameter means false.
                    val full = call.request.queryParameters["full"] == "true"
                    // The sync runs in a new scope not tied to the request, so the response
                    // returns at once with started=true and does not wait for or carry the sync
                    // result.
                    CoroutineScope(Dispatchers.IO).launch {
                        registrySync.sync(full)
                    }
                    call.respond(ApiResponse.success(buildJsonObject {
                        put("started", true)
                        put("full", full)
                    }))
                }
            }
        }
    }

    /**
     * 인증이 필요한 MCP 서버 엔드포인트 (auth-jwt)
     *
     * - OAuthStartHandler: OAuth 인증 플로우 시작
     * - 연결 해제 (revokeToken + closeServer)
     */
    fun Route.configureServers() {
        // FirstSuccessful with the single auth-jwt provider rejects any request that provider does
        // not accept.
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            // 전체 MCP 서버 목록 (도구 포함)
            get { with(ListMcpServersHandler()) { create() } }

            // 원격 MCP 서버 추가
            post { McpServerTestHandler().createAndInvoke(this) }

            // 서버 상태 조회
            get("/{id}") { McpServerStatusHandler().createAndInvoke(this) }

            // 도구 정책 설정
            put("/{id}/tools/policy") { ToolPolicyUpdateHandler().launch(this, it) }

            // 서버 삭제
            delete("/{id}", McpDeleteLambda)

            // 서버 연결 테스트
            post("/{id}/test", McpTestLambda)

            // OAuth 인증 시작
            post("/{id}/oauth/start") { createOAuthStartHandler() }

            // 연결 해제 (OAuth 토큰 폐기 + 세션 종료)
            delete("/{id}/oauth") {
                // Inside the authenticate block a request only gets here after auth-jwt accepted
                // it; a principal of any other type throws here.
                val userPrincipal = call.authentication.principal<UserPrincipal>()!!
                val userId = userPrincipal.userId

                // Without a store the server cannot be resolved, so the request stops before any
                // token or session is touched.
                val mcpStore = ServiceRegistry.mcpServerStore
                if (mcpStore == null) {
                    call.respondStoreUnavailable()
                    return@delete
                }

                // A missing server answers not found.
                val server = call.findServerRecord(mcpStore)
                val serverId = server?.serverId
                if (serverId == null) {
                    call.respondServerNotFound()
                    return@delete
                }
                // A SYSTEM server is shared: each user may disconnect their own authorization.
                if (server.scope != "SYSTEM" && !canAccess(server, userPrincipal)) {
                    respondNotVisible(call)
                    return@delete
                }

                // OAuth 토큰 폐기
                ServiceRegistry.mcpOAuthClient
                    ?.deleteToken(serverId, userId.toLong())

                // 활성 세션 종료
                ServiceRegistry.mcpClientManager
                    ?.closeServer(serverId)

                call.respond(ApiResponse.success(
                    buildJsonObject {
                        put("disconnected", true)
                    }
                ))
            }

            // 개별 서버 도구 목록
            get("/{id}/tools") { with(ListMcpServerToolsHandler()) { create() } }

            // 도구 수동 호출
            post("/{id}/call") { McpToolCallHandler().create(call) }
        }
    }

    suspend fun respondNotReady(call: ApplicationCall) = call.respondStoreUnavailable()

    suspend fun respondStoreUnavailable(call: ApplicationCall) = call.respondStoreUnavailable()

    suspend fun respondNotFound(call: ApplicationCall) = call.respondServerNotFound()

    /** A record whose scope the caller may not act in (another user's or another project's). */
    suspend fun respondNotVisible(call: ApplicationCall) =
        call.respondMcpError(HttpStatusCode.Forbidden, "MCP_SCOPE_NOT_VISIBLE", "this server's scope is not yours")

    /** Only administrators create PROJECT or SYSTEM servers. */
    suspend fun respondNotAllowed(call: ApplicationCall) =
        call.respondMcpError(HttpStatusCode.Forbidden, "MCP_SCOPE_NOT_ALLOWED", "only administrators add PROJECT or SYSTEM servers")

    fun findRecord(call: ApplicationCall, store: JdbcMcpServerStore): McpServerRecord? = call.findServerRecord(store)

    fun isAdmin(user: UserPrincipal): Boolean = user.roles.any { it.equals("admin", ignoreCase = true) }

    /**
     * Whether [user] may act on [record]: administrators on any; others on their own USER servers
     * and their project's PROJECT servers. SYSTEM servers are administered by administrators.
     */
    fun canAccess(record: McpServerRecord, user: UserPrincipal): Boolean = isAdmin(user) || when (record.scope) {
        "USER" -> record.isOwner(user)
        "PROJECT" -> record.projectId != null && record.projectId == user.projectId
        else -> false
    }

    /** A server with its last probe (status, error, tool list) when [includeProbe]. */
    fun statusJson(record: McpServerRecord, includeProbe: Boolean): JsonObject = toServerJson(record, includeProbe)

    /** A stored server whose connection was not tried ([attempted] false). */
    fun outcomeJson(record: McpServerRecord, attempted: Boolean): JsonObject = buildJsonObject {
        put("tested", attempted)
        put("server", toServerJson(record))
    }

    /** The outcome of a connection test: OK with the tools, AUTH_REQUIRED with the challenge, or ERROR. */
    fun testOutcomeJson(outcome: McpClientManager.TestOutcome): JsonObject = buildJsonObject {
        put("tested", true)
        when (outcome) {
            is McpClientManager.TestOutcome.Ok -> {
                put("status", "OK")
                put("server", toServerJson(outcome.record))
                put("tools", JsonArray(outcome.tools.map { it.raw }))
            }
            is McpClientManager.TestOutcome.AuthRequired -> {
                put("status", "AUTH_REQUIRED")
                put("server", toServerJson(outcome.record))
                put("resourceMetadataUrl", outcome.resourceMetadataUrl)
                put("wwwAuthenticate", outcome.wwwAuthenticate)
            }
            is McpClientManager.TestOutcome.Failed -> {
                put("status", "ERROR")
                outcome.record?.let { put("server", toServerJson(it)) }
                put("error", outcome.error)
            }
        }
    }

    /**
     * Builds a server record from a request body, over [existing] when one is updated (fields the
     * body leaves out keep their stored values). A new record belongs to [user]; a PROJECT record
     * without `projectId` takes the user's project. Throws [IllegalArgumentException] on a body
     * that names no usable server.
     */
    fun parseServerRecord(body: JsonObject, existing: McpServerRecord?, user: UserPrincipal): McpServerRecord {
        fun str(key: String) = (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun map(key: String) = (body[key] as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: "" }
        val name = (str("name") ?: existing?.name)?.trim()
        require(!name.isNullOrEmpty()) { "name is required" }
        val transport = str("transport")?.uppercase()?.let { t ->
            McpTransportType.entries.firstOrNull { it.name == t } ?: throw IllegalArgumentException("transport must be HTTP or STDIO")
        } ?: existing?.transport ?: if (str("command") != null) McpTransportType.STDIO else McpTransportType.HTTP
        val url = if (body.containsKey("url")) str("url") else existing?.url
        val command = if (body.containsKey("command")) str("command") else existing?.command
        when (transport) {
            McpTransportType.HTTP -> require(url != null && (url.startsWith("http://") || url.startsWith("https://"))) { "url must be an http(s) URL" }
            McpTransportType.STDIO -> require(!command.isNullOrBlank()) { "command is required for STDIO" }
        }
        val scope = (str("scope") ?: existing?.scope ?: "USER").uppercase()
        require(scope in setOf("USER", "PROJECT", "SYSTEM")) { "scope must be USER, PROJECT or SYSTEM" }
        val projectId = (body["projectId"] as? JsonPrimitive)?.longOrNull ?: existing?.projectId
            ?: user.projectId.takeIf { scope == "PROJECT" }
        require(scope != "PROJECT" || projectId != null) { "projectId is required for PROJECT scope" }
        val args = (body["args"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
        return McpServerRecord(
            serverId = existing?.serverId ?: "",
            scope = scope,
            ownerUserId = existing?.ownerUserId ?: user.userId.toLongOrNull(),
            projectId = projectId,
            name = name,
            transport = transport,
            url = url,
            command = command,
            args = args ?: existing?.args ?: emptyList(),
            headers = map("headers") ?: existing?.headers ?: emptyMap(),
            env = map("env") ?: existing?.env ?: emptyMap(),
            workingDir = if (body.containsKey("workingDir")) str("workingDir") else existing?.workingDir,
            enabled = (body["enabled"] as? JsonPrimitive)?.booleanOrNull ?: existing?.enabled ?: true,
            authType = (str("authType") ?: existing?.authType ?: "NONE").uppercase(),
            catalogId = if (body.containsKey("catalogId")) str("catalogId") else existing?.catalogId,
            era = existing?.era,
            protocolVersion = existing?.protocolVersion,
            serverInfo = existing?.serverInfo,
            toolsJson = existing?.toolsJson,
            toolsUpdatedAt = existing?.toolsUpdatedAt,
            lastStatus = existing?.lastStatus,
            lastError = existing?.lastError,
            createdAt = existing?.createdAt ?: 0L,
            updatedAt = existing?.updatedAt ?: 0L,
            toolPolicy = existing?.toolPolicy ?: emptyMap(),
        )
    }

    /** The page the OAuth popup shows at the end; it tells the opening window how it went. */
    fun messageHtml(ok: Boolean, message: String, serverId: String? = null): String {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val payload = buildJsonObject {
            put("type", "mcp-oauth")
            put("ok", ok)
            put("serverId", serverId)
        }
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><title>MCP</title></head>
            |<body><p>${esc(message)}</p>
            |<script>if (window.opener) { window.opener.postMessage(${payload}, "*"); }</script>
            |</body></html>""".trimMargin()
    }
}
