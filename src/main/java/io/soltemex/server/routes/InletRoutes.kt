package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.inlet.BotProfile
import io.soltemex.inlet.InletConfig
import io.soltemex.server.registry.SoltemexRegistry
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** lenient JSON — 알 수 없는 키 허용, null coerce */
private val lenientJson = Json {
    // Extra keys in stored profile JSON don't fail decoding, and invalid values such as null for a
    // non-null field fall back to the property default.
    ignoreUnknownKeys = true
    coerceInputValues = true
}

/**
 * 프로젝트 범위 Inlet 관리 API
 *
 * URL 패턴: /projects/{projectId}/inlets
 */
fun Route.inletRoutes() {
    route("/projects/{projectId}/inlets") {

        // ─── POST — Inlet 생성 ───
        with(inletCreateRoute) { handle() }

        // ─── GET — Inlet 목록 조회 ───
        with(inletListRoute) { handle() }

        // ─── GET — Inlet 단건 조회 ───
        with(inletGetRoute) { handle() }

        // ─── PUT — Inlet 업데이트 ───
        with(inletUpdateRoute) { handle() }

        // ─── POST — Inlet 시작 ───
        with(inletStartRoute) { handle() }

        // ─── POST — Inlet 중지 ───
        with(inletStopRoute) { handle() }

        // ─── DELETE — Inlet 삭제 ───
        with(inletDeleteRoute) { handle() }
    }
}

// ==========================================================================
// 입력 검증
// ==========================================================================

/**
 * BotProfile JSON의 capability를 프로젝트 정책과 대조 검증.
 *
 * BotProfile의 permissionLevel, allowedDomains, allowedMethods가
 * 프로젝트 정책(ProjectPolicy)의 범위를 초과하면 에러 메시지 반환.
 *
 * @return 오류 메시지 (null이면 통과)
 */
private fun validateBotProfileAgainstPolicy(projectId: Long, botProfileJson: String): String? {
    val store = SoltemexRegistry.platformStore ?: return null  // 저장소 없으면 검증 스킵
    val policy = store.getPolicy(projectId) ?: return null  // 정책 없으면 검증 스킵
    val profile = try {
        lenientJson.decodeFromString(BotProfile.serializer(), botProfileJson)
    } catch (_: Exception) {
        return null  // JSON 파싱 실패는 여기서 처리하지 않음
    }

    // ── permissionLevel 검증 ──
    val levelOrder = mapOf("VIEWER" to 0, "OPERATOR" to 1)
    // Levels compare ignoring case, as the inlet reads them when it runs ("operator" runs as
    // OPERATOR). Unrecognised levels never fail this check: an unknown profile level counts as
    // VIEWER, as the inlet runs it, and an unknown policy level as OPERATOR, so "ADMIN" against
    // any policy passes.
    val profileLevel = levelOrder[profile.permissionLevel.uppercase()] ?: 0
    val policyLevel = levelOrder[policy.memberPermissionLevel.uppercase()] ?: 1
    // The first failing check returns, so later violations are not reported.
    if (profileLevel > policyLevel) {
        return "BotProfile permissionLevel '${profile.permissionLevel}' exceeds project policy '${policy.memberPermissionLevel}'"
    }

    // ── allowedDomains 검증 (프로젝트 정책의 하위 집합이어야 함) ──
    val policyDomains = parseJsonStringArray(policy.allowedDomains)
    // An empty list on either side skips the subset check, so a policy with no domains, or a
    // malformed one, allows any domain.
    if (policyDomains.isNotEmpty() && profile.allowedDomains.isNotEmpty()) {
        val excess = profile.allowedDomains - policyDomains.toSet()
        if (excess.isNotEmpty()) {
            return "BotProfile allowedDomains $excess not permitted by project policy"
        }
    }

    // ── allowedMethods 검증 ──
    val policyMethods = parseJsonStringArray(policy.allowedMethods)
    if (policyMethods.isNotEmpty() && profile.allowedMethods.isNotEmpty()) {
        // Methods compare case-insensitively, so "get" matches a policy "GET"; domains above
        // compare exactly.
        val profileMethods = profile.allowedMethods.map { it.uppercase() }
        val policyMethodsUpper = policyMethods.map { it.uppercase() }
        val excess = profileMethods - policyMethodsUpper.toSet()
        if (excess.isNotEmpty()) {
            return "BotProfile allowedMethods $excess not permitted by project policy"
        }
    }

    // ── BotProfile "level" 검증 ──
    // FULL 레벨은 memberCanCreateWorkflow가 true일 때만 허용
    if (profile.level == "FULL" && !policy.memberCanCreateWorkflow) {
        return "BotProfile level 'FULL' requires memberCanCreateWorkflow=true in project policy"
    }

    return null
}

/** JSON 문자열 배열 파싱 (실패 시 빈 목록) */
private fun parseJsonStringArray(jsonStr: String): List<String> {
    return try {
        // A malformed policy value yields an empty list, which disables the matching check in the
        // validator.
        lenientJson.decodeFromString(ListSerializer(String.serializer()), jsonStr)
    } catch (_: Exception) {
        emptyList()
    }
}
/** Entity → 응답으로 변환 */
fun InletConfig.toResponse() = InletResponse(
    inletId = inletId,
    projectId = projectId,
    channelType = channelType,
    channelConfig = channelConfigJson,
    botProfile = botProfileJson,
    isActive = isActive,
    createdByUserId = createdByUserId,
    targetUserId = targetUserId,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

// ==========================================================================
// Handlers
// ==========================================================================

/** One handler of the project inlet routes; [handle] adds it to the route it is called on. */
internal interface InletRouteHandler {
    fun Route.handle()
}

/** The project id of the path, or null after answering 400. */
private suspend fun ApplicationCall.projectIdOrRefuse(): Long? {
    val projectId = parameters["projectId"]?.toLongOrNull()
    if (projectId == null) respond(HttpStatusCode.BadRequest, ErrorResponse("BAD_REQUEST", "projectId must be a number"))
    return projectId
}

/**
 * The project's inlet store when the caller may manage the project's inlets (its owner or a member; an
 * anonymous call when no user is signed in); otherwise answers and returns null.
 */
private suspend fun ApplicationCall.inletStoreFor(projectId: Long): io.soltemex.inlet.InletStore? {
    val store = SoltemexRegistry.inletStore
    if (store == null) {
        respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("UNAVAILABLE", "Inlet store not available"))
        return null
    }
    val userId = getUserIdOrNull()?.toLongOrNull()
    val platform = SoltemexRegistry.platformStore
    if (userId != null && platform != null && platform.findProjectById(projectId)?.ownerUserId != userId &&
        !platform.isMember(projectId, userId)) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("FORBIDDEN", "Not a member of project $projectId"))
        return null
    }
    return store
}

/** The inlet {inletId} of the project, or null after answering 404. */
private suspend fun ApplicationCall.projectInlet(store: io.soltemex.inlet.InletStore, projectId: Long): InletConfig? {
    val inletId = parameters["inletId"]?.toLongOrNull()
    val config = inletId?.let { store.findById(it) }?.takeIf { it.projectId == projectId }
    if (config == null) respond(HttpStatusCode.NotFound, ErrorResponse.notFound("Inlet", parameters["inletId"] ?: ""))
    return config
}

/** POST — 새 inlet (봇 프로필은 프로젝트 정책 안에서만); 활성이면 바로 시작. */
internal val inletCreateRoute = object : InletRouteHandler {
    override fun Route.handle() {
        post {
            val projectId = call.projectIdOrRefuse() ?: return@post
            val store = call.inletStoreFor(projectId) ?: return@post
            val request = call.receive<InletCreateRequest>()
            val botProfile = request.botProfile ?: "{}"
            validateBotProfileAgainstPolicy(projectId, botProfile)?.let {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("POLICY_VIOLATION", it))
                return@post
            }
            val created = store.create(
                InletConfig(
                    projectId = projectId,
                    channelType = request.channelType,
                    channelConfigJson = request.channelConfig,
                    botProfileJson = botProfile,
                    isActive = request.isActive ?: false,
                    createdByUserId = call.getUserIdOrNull()?.toLongOrNull()
                )
            )
            if (created.isActive) SoltemexRegistry.startInlet(created)
            call.respond(HttpStatusCode.Created, created.toResponse())
        }
    }
}

/** GET — 프로젝트의 inlet 목록. */
internal val inletListRoute = object : InletRouteHandler {
    override fun Route.handle() {
        get {
            val projectId = call.projectIdOrRefuse() ?: return@get
            val store = call.inletStoreFor(projectId) ?: return@get
            call.respond(store.listByProject(projectId).map { it.toResponse() })
        }
    }
}

/** GET /{inletId} */
internal val inletGetRoute = object : InletRouteHandler {
    override fun Route.handle() {
        get("/{inletId}") {
            val projectId = call.projectIdOrRefuse() ?: return@get
            val store = call.inletStoreFor(projectId) ?: return@get
            val config = call.projectInlet(store, projectId) ?: return@get
            call.respond(config.toResponse())
        }
    }
}

/** PUT /{inletId} — 바뀐 항목만; 실행 중이면 새 설정으로 다시 시작. */
internal val inletUpdateRoute = object : InletRouteHandler {
    override fun Route.handle() {
        put("/{inletId}") {
            val projectId = call.projectIdOrRefuse() ?: return@put
            val store = call.inletStoreFor(projectId) ?: return@put
            val config = call.projectInlet(store, projectId) ?: return@put
            val request = call.receive<InletUpdateRequest>()
            request.botProfile?.let { profile ->
                validateBotProfileAgainstPolicy(projectId, profile)?.let {
                    call.respond(HttpStatusCode.BadRequest, ErrorResponse("POLICY_VIOLATION", it))
                    return@put
                }
            }
            val updated = config.copy(
                channelType = request.channelType ?: config.channelType,
                channelConfigJson = request.channelConfig ?: config.channelConfigJson,
                botProfileJson = request.botProfile ?: config.botProfileJson,
                isActive = request.isActive ?: config.isActive
            )
            store.update(updated)
            SoltemexRegistry.stopInlet(config.inletId)
            if (updated.isActive) SoltemexRegistry.startInlet(updated)
            call.respond((store.findById(config.inletId) ?: updated).toResponse())
        }
    }
}

/** POST /{inletId}/start */
internal val inletStartRoute = object : InletRouteHandler {
    override fun Route.handle() {
        post("/{inletId}/start") {
            val projectId = call.projectIdOrRefuse() ?: return@post
            val store = call.inletStoreFor(projectId) ?: return@post
            val config = call.projectInlet(store, projectId) ?: return@post
            store.update(config.copy(isActive = true))
            val running = SoltemexRegistry.startInlet(config.copy(isActive = true))
            call.respond(InletActionResponse(if (running) "started" else "not started: no listener for '${config.channelType}'", running))
        }
    }
}

/** POST /{inletId}/stop */
internal val inletStopRoute = object : InletRouteHandler {
    override fun Route.handle() {
        post("/{inletId}/stop") {
            val projectId = call.projectIdOrRefuse() ?: return@post
            val store = call.inletStoreFor(projectId) ?: return@post
            val config = call.projectInlet(store, projectId) ?: return@post
            store.update(config.copy(isActive = false))
            SoltemexRegistry.stopInlet(config.inletId)
            call.respond(InletActionResponse("stopped", false))
        }
    }
}

/** DELETE /{inletId} */
internal val inletDeleteRoute = object : InletRouteHandler {
    override fun Route.handle() {
        delete("/{inletId}") {
            val projectId = call.projectIdOrRefuse() ?: return@delete
            val store = call.inletStoreFor(projectId) ?: return@delete
            val config = call.projectInlet(store, projectId) ?: return@delete
            SoltemexRegistry.stopInlet(config.inletId)
            store.delete(config.inletId)
            call.respond(InletActionResponse("deleted", false))
        }
    }
}
