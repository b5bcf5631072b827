/*
 * Exposes the platform account API under /platform, reachable with either a JWT or an API key,
 * where the first scheme that succeeds is used. Each handler gets the store and checks access
 * through the helpers at the end. Those helpers send the error response themselves and return
 * null, so a handler simply returns on null. Access to a project is decided by roleOf: the owner
 * and administrators count as OWNER, others get their member row's role, and an API-key caller is
 * held to its own project. After an update a handler reads the record back, so the response shows
 * what the store holds.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.auth.AuthScheme
import io.soltemex.platform.model.Project
import io.soltemex.platform.model.ProjectPolicy
import io.soltemex.platform.model.ProjectRole
import io.soltemex.platform.model.SystemSettings
import io.soltemex.platform.model.User
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT
import io.soltemex.server.config.ApiKeyResolver
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.AddMemberRequest
import io.soltemex.server.dto.platform.ChangePasswordRequest
import io.soltemex.server.dto.platform.CreateApiKeyRequest
import io.soltemex.server.dto.platform.CreateProjectRequest
import io.soltemex.server.dto.platform.MemberDto
import io.soltemex.server.dto.platform.MemberListResponse
import io.soltemex.server.dto.platform.ProjectPolicyDto
import io.soltemex.server.dto.platform.RegisterRequest
import io.soltemex.server.dto.platform.UpdateMemberRoleRequest
import io.soltemex.server.dto.platform.UpdateProfileRequest
import io.soltemex.server.dto.platform.UpdateProjectRequest
import io.soltemex.server.dto.platform.toDto
import io.soltemex.server.registry.ServiceRegistry
import org.mindrot.jbcrypt.BCrypt

/**
 * Platform account routes over the platform store (all behind `auth-jwt` / `auth-apikey`):
 *
 * - `/platform/me` GET, PUT ([UpdateProfileRequest]); PUT `/platform/me/password` ([ChangePasswordRequest])
 * - `/platform/users` (administrators) GET, POST ([RegisterRequest]); PUT `/{userId}/permissions`
 *   ([UpdateUserPermissionsRequest])
 * - `/platform/projects` GET, POST ([CreateProjectRequest]); `/{projectId}` GET, PUT, DELETE;
 *   `/members` GET, POST ([AddMemberRequest]), `/members/{userId}` PUT ([UpdateMemberRoleRequest]), DELETE;
 *   `/policy` GET, PUT ([ProjectPolicyDto]); `/api-keys` GET, POST ([CreateApiKeyRequest]), `/api-keys/{keyId}` DELETE
 *
 * A project is seen by its owner, its members and administrators, and managed by its owner, its
 * OWNER members and administrators. An API key reaches only its own project.
 */
fun Route.platformRoutes() {
    route("/platform") {
        // With FirstSuccessful, one of the two schemes succeeding is enough to reach every route
        // below.
        authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            meRoutes()
            userRoutes()
            projectRoutes()
        }
    }
}

private fun Route.meRoutes() = route("/me") {
    get {
        // The principal is asserted non-null because every route sits inside the authenticate
        // block.
        val user = call.currentUserOrRespond(call.principal<UserPrincipal>()!!) ?: return@get
        call.respond(ApiResponse.success(user.toDto()))
    }

    put {
        val store = call.platformStoreOrRespond() ?: return@put
        val user = call.currentUserOrRespond(call.principal<UserPrincipal>()!!) ?: return@put
        val req = call.receive<UpdateProfileRequest>()
        // A blank display name is passed as null instead of an empty string; alias and emoji are
        // passed as given.
        store.updateUser(user.userId, displayName = req.displayName?.takeIf { it.isNotBlank() }, alias = req.alias, avatarEmoji = req.avatarEmoji)
        // Read back after the update; falls back to the record loaded before it when the lookup
        // finds nothing.
        call.respond(ApiResponse.success((store.findUserById(user.userId) ?: user).toDto()))
    }

    put("/password") {
        val store = call.platformStoreOrRespond() ?: return@put
        val user = call.currentUserOrRespond(call.principal<UserPrincipal>()!!) ?: return@put
        val req = call.receive<ChangePasswordRequest>()
        // The current password is checked first, so a wrong one answers 403 even when the new one
        // is empty.
        if (!passwordMatches(req.currentPassword, user)) {
            call.respondFailure(HttpStatusCode.Forbidden, "WRONG_PASSWORD", "The current password is wrong")
            return@put
        }
        if (req.newPassword.isEmpty()) {
            call.respondFailure(HttpStatusCode.BadRequest, "INVALID_REQUEST", "newPassword is required")
            return@put
        }
        // A fresh salt with cost 10 on every change.
        store.updatePasswordHash(user.userId, BCrypt.hashpw(req.newPassword, BCrypt.gensalt(10)))
        call.respond(ApiResponse.success(true))
    }
}

private fun Route.userRoutes() = route("/users") {
    get {
        // Listing users is for administrators only.
        val store = call.adminStoreOrRespond() ?: return@get
        call.respond(ApiResponse.success(store.listUsers().map { it.toDto() }))
    }

    post {
        val store = call.adminStoreOrRespond() ?: return@post
        val req = call.receive<RegisterRequest>()
        // The e-mail is trimmed for the checks and for storage; the password is not trimmed.
        val email = req.email.trim()
        if (email.isEmpty() || req.password.isEmpty() || req.displayName.isBlank()) {
            call.respondFailure(HttpStatusCode.BadRequest, "INVALID_REQUEST", "email, password and displayName are required")
            return@post
        }
        // Checked before creation, with the trimmed e-mail.
        if (store.findUserByEmail(email) != null) {
            call.respondFailure(HttpStatusCode.Conflict, "EMAIL_TAKEN", "A user with this e-mail already exists")
            return@post
        }
        val user = store.createUser(email, req.displayName.trim(), BCrypt.hashpw(req.password, BCrypt.gensalt(10)), req.alias, req.avatarEmoji)
        // Every new user gets a default project straight away.
        store.ensureDefaultProject(user.userId)
        call.respond(HttpStatusCode.Created, ApiResponse.success(user.toDto()))
    }

    put("/{userId}/permissions") {
        val store = call.adminStoreOrRespond() ?: return@put
        // A non-numeric id gives null and the same 404 as an unknown user.
        val userId = call.parameters["userId"]?.toLongOrNull()
        val user = userId?.let { store.findUserById(it) }
        if (user == null) {
            call.respondFailure(HttpStatusCode.NotFound, "NOT_FOUND", "User not found")
            return@put
        }
        // The body is read only after the user is found, so an unknown id answers 404 without
        // parsing it.
        val req = call.receive<UpdateUserPermissionsRequest>()
        store.updateUser(user.userId, isAdmin = req.isAdmin, canCreateProject = req.canCreateProject)
        call.respond(ApiResponse.success((store.findUserById(user.userId) ?: user).toDto()))
    }
}

private fun Route.projectRoutes() = route("/projects") {
    get {
        val store = call.platformStoreOrRespond() ?: return@get
        val principal = call.principal<UserPrincipal>()!!
        // A non-numeric principal id becomes -1.
        val userId = principal.userId.toLongOrNull() ?: -1L
        // API-key callers see only their key's project.
        val projects = store.listProjectsForUser(userId)
            .filter { principal.authType != AuthScheme.API_KEY || it.projectId == principal.projectId }
        call.respond(ApiResponse.success(projects.map { it.toDto() }))
    }

    post {
        val store = call.platformStoreOrRespond() ?: return@post
        val user = call.currentUserOrRespond(call.principal<UserPrincipal>()!!) ?: return@post
        // Admin-only mode allows administrators; allowed mode adds users with the flag; any other
        // mode value allows everyone.
        val allowed = when (store.getSystemSettings().projectCreationMode) {
            SystemSettings.MODE_ADMIN_ONLY -> user.isAdmin
            SystemSettings.MODE_ALLOWED -> user.isAdmin || user.canCreateProject
            else -> true
        }
        if (!allowed) {
            call.respondFailure(HttpStatusCode.Forbidden, "FORBIDDEN", "You may not create projects")
            return@post
        }
        // The body is read only after the permission check.
        val req = call.receive<CreateProjectRequest>()
        if (req.name.isBlank()) {
            call.respondFailure(HttpStatusCode.BadRequest, "INVALID_REQUEST", "name is required")
            return@post
        }
        val project = store.createProject(req.name.trim(), req.description, user.userId, req.defaultModel)
        call.respond(HttpStatusCode.Created, ApiResponse.success(project.toDto()))
    }

    route("/{projectId}") {
        get {
            // Viewing needs only visibility, not management rights.
            val (_, project) = call.projectOrRespond(manage = false) ?: return@get
            call.respond(ApiResponse.success(project.toDto()))
        }

        put {
            val (store, project) = call.projectOrRespond(manage = true) ?: return@put
            val req = call.receive<UpdateProjectRequest>()
            // A blank name is passed as null; description and model are passed as given.
            store.updateProject(project.projectId, name = req.name?.takeIf { it.isNotBlank() }, description = req.description, defaultModel = req.defaultModel)
            call.respond(ApiResponse.success((store.findProjectById(project.projectId) ?: project).toDto()))
        }

        delete {
            val (store, project) = call.projectOrRespond(manage = true) ?: return@delete
            // Only the owner can delete (the store refuses anyone else).
            if (!store.deleteProject(project.projectId, call.principal<UserPrincipal>()!!.userId.toLongOrNull() ?: -1L)) {
                // Administrators and OWNER members pass the manage check above but still get this
                // 403 when the store refuses.
                call.respondFailure(HttpStatusCode.Forbidden, "FORBIDDEN", "Only the project owner can delete the project")
                return@delete
            }
            call.respond(ApiResponse.success(true))
        }

        memberRoutes()
        policyRoutes()
        apiKeyRoutes()
    }
}

private fun Route.memberRoutes() = route("/members") {
    get {
        val (store, project) = call.projectOrRespond(manage = false) ?: return@get
        // Member rows whose user record is gone are dropped from the list.
        val members = store.listMembers(project.projectId).mapNotNull { m ->
            store.findUserById(m.userId)?.let { memberDto(it, m.role.name, m.createdAt) }
        }
        // The owner is a member with the OWNER role whether or not a member row names them.
        val owner = store.findUserById(project.ownerUserId)
            ?.takeIf { o -> members.none { it.userId == o.userId } }
            ?.let { memberDto(it, ProjectRole.OWNER.name, project.createdAt) }
        // The owner comes first, then the members in store order; e.g. an owner without a row plus
        // two members gives three entries and a count of 3.
        val all = listOfNotNull(owner) + members
        call.respond(ApiResponse.success(MemberListResponse(all, all.size)))
    }

    post {
        val (store, project) = call.projectOrRespond(manage = true) ?: return@post
        val req = call.receive<AddMemberRequest>()
        // Trimmed and case-insensitive: " owner " gives OWNER.
        val role = parseRole(req.role)
        val user = store.findUserByEmail(req.email.trim())
        when {
            // The role is checked before the user, so a bad role answers 400 even for an unknown
            // e-mail.
            role == null -> call.respondFailure(HttpStatusCode.BadRequest, "INVALID_ROLE", "role must be one of ${ProjectRole.entries.joinToString()}")
            user == null -> call.respondFailure(HttpStatusCode.NotFound, "USER_NOT_FOUND", "No user with this e-mail")
            else -> {
                // The response uses the role and createdAt of the record the store returns.
                val member = store.addMember(project.projectId, user.userId, role)
                call.respond(HttpStatusCode.Created, ApiResponse.success(memberDto(user, member.role.name, member.createdAt)))
            }
        }
    }

    put("/{userId}") {
        val (store, project) = call.projectOrRespond(manage = true) ?: return@put
        // The body is parsed before the path id is checked.
        val role = parseRole(call.receive<UpdateMemberRoleRequest>().role)
        val userId = call.parameters["userId"]?.toLongOrNull()
        when {
            role == null -> call.respondFailure(HttpStatusCode.BadRequest, "INVALID_ROLE", "role must be one of ${ProjectRole.entries.joinToString()}")
            // A non-numeric id and a false result from the store both answer 404.
            userId == null || !store.updateMemberRole(project.projectId, userId, role) ->
                call.respondFailure(HttpStatusCode.NotFound, "NOT_FOUND", "Member not found")
            else -> call.respond(ApiResponse.success(true))
        }
    }

    delete("/{userId}") {
        val principal = call.principal<UserPrincipal>()!!
        val userId = call.parameters["userId"]?.toLongOrNull()
        // Members may leave; removing anyone else takes management rights.
        val self = userId != null && userId.toString() == principal.userId
        val (store, project) = call.projectOrRespond(manage = !self) ?: return@delete
        if (userId == null || !store.removeMember(project.projectId, userId)) {
            call.respondFailure(HttpStatusCode.NotFound, "NOT_FOUND", "Member not found")
            return@delete
        }
        call.respond(ApiResponse.success(true))
    }
}

private fun Route.policyRoutes() = route("/policy") {
    get {
        val (store, project) = call.projectOrRespond(manage = false) ?: return@get
        // Without a stored policy, a policy built from the constructor defaults for this project
        // is returned.
        val policy = store.getPolicy(project.projectId) ?: ProjectPolicy(projectId = project.projectId)
        call.respond(ApiResponse.success(policy.toDto()))
    }

    put {
        val (store, project) = call.projectOrRespond(manage = true) ?: return@put
        val dto = call.receive<ProjectPolicyDto>()
        // Read before building the new policy so its key and creation time carry over.
        val current = store.getPolicy(project.projectId)
        // The stored LLM key is kept: the DTO never carries it.
        val policy = ProjectPolicy(
            projectId = project.projectId,
            allowedStepTypes = dto.allowedStepTypes, allowedPlugins = dto.allowedPlugins,
            allowedDomains = dto.allowedDomains, allowedMethods = dto.allowedMethods, allowedExecutors = dto.allowedExecutors,
            maxRequestsPerDay = dto.maxRequestsPerDay, maxCreditsPerDay = dto.maxCreditsPerDay,
            maxCreditsPerMonth = dto.maxCreditsPerMonth, maxCreditsPerDayPerMember = dto.maxCreditsPerDayPerMember,
            maxRequestsPerDayPerMember = dto.maxRequestsPerDayPerMember,
            memberCanCreateWorkflow = dto.memberCanCreateWorkflow, memberPermissionLevel = dto.memberPermissionLevel,
            llmProvider = dto.llmProvider, llmBaseUrl = dto.llmBaseUrl, llmApiKeyEnc = current?.llmApiKeyEnc,
            governorModel = dto.governorModel, generatorModel = dto.generatorModel, embeddingModel = dto.embeddingModel,
            shareKeyWithMembers = dto.shareKeyWithMembers
        ).let { p -> current?.let { p.copy(createdAt = it.createdAt) } ?: p }
        store.upsertPolicy(policy)
        // Read back after the upsert; falls back to the policy just built.
        call.respond(ApiResponse.success((store.getPolicy(project.projectId) ?: policy).toDto()))
    }
}

private fun Route.apiKeyRoutes() = route("/api-keys") {
    get {
        val (store, project) = call.projectOrRespond(manage = false) ?: return@get
        val principal = call.principal<UserPrincipal>()!!
        // Managers see every key of the project; anyone else sees only their own keys.
        val manager = canManage(store, project, principal)
        val keys = store.listApiKeys(project.projectId).filter { manager || it.userId.toString() == principal.userId }
        call.respond(ApiResponse.success(keys.map { it.toDto() }))
    }

    post {
        val (store, project) = call.projectOrRespond(manage = false) ?: return@post
        val principal = call.principal<UserPrincipal>()!!
        // A caller without a role, or whose role can't execute, is refused.
        if (roleOf(store, project, principal)?.canExecute() != true) {
            call.respondFailure(HttpStatusCode.Forbidden, "FORBIDDEN", "Viewers can't create API keys")
            return@post
        }
        val req = call.receive<CreateApiKeyRequest>()
        // A blank expiry means no expiry.
        val expiresAt = req.expiresAt?.takeIf { it.isNotBlank() }
        if (expiresAt != null && ApiKeyResolver.parseExpiry(expiresAt) == null) {
            call.respondFailure(HttpStatusCode.BadRequest, "INVALID_EXPIRY", "expiresAt must be an ISO date or instant")
            return@post
        }
        // The id is numeric here: roleOf returns null for a non-numeric id, and projectOrRespond
        // would already have answered 404.
        val (rawKey, record) = store.createApiKey(principal.userId.toLong(), project.projectId, req.label, expiresAt)
        // The raw key goes into the response together with the record; the listing above calls
        // toDto without it.
        call.respond(HttpStatusCode.Created, ApiResponse.success(record.toDto(rawKey)))
    }

    delete("/{keyId}") {
        val (store, project) = call.projectOrRespond(manage = false) ?: return@delete
        val principal = call.principal<UserPrincipal>()!!
        val keyId = call.parameters["keyId"]?.toLongOrNull()
        // Only this project's keys are searched, so the id of another project's key answers 404.
        val key = store.listApiKeys(project.projectId).firstOrNull { it.keyId == keyId }
        // Someone else's key without management rights answers 404, the same as a missing key.
        if (key == null || (key.userId.toString() != principal.userId && !canManage(store, project, principal))) {
            call.respondFailure(HttpStatusCode.NotFound, "NOT_FOUND", "API key not found")
            return@delete
        }
        store.revokeApiKey(key.keyId)
        call.respond(ApiResponse.success(true))
    }
}

// ── helpers ──

private fun memberDto(user: User, role: String, joinedAt: String) = MemberDto(
    userId = user.userId, email = user.email, displayName = user.displayName, alias = user.alias,
    avatarEmoji = user.avatarEmoji, role = role, joinedAt = joinedAt
)

/**
 * Trimmed and case-insensitive; an unknown name gives null.
 */
private fun parseRole(name: String): ProjectRole? = ProjectRole.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }

/**
 * Administrator status comes from the principal's roles containing "admin".
 */
private fun UserPrincipal.isAdmin(): Boolean = roles.contains("admin")

/** The caller's role in [project]: OWNER for its owner and administrators, else the member role; null when none. */
private fun roleOf(store: PlatformStore, project: Project, principal: UserPrincipal): ProjectRole? {
    // An API key reaches only the project it was made for.
    if (principal.authType == AuthScheme.API_KEY && principal.projectId != project.projectId) return null
    // A non-numeric id gives no role at all.
    val userId = principal.userId.toLongOrNull() ?: return null
    // Administrators count as OWNER of every project they can reach.
    if (project.ownerUserId == userId || principal.isAdmin()) return ProjectRole.OWNER
    // Anyone else gets their member row's role, or null without one.
    return store.findMember(project.projectId, userId)?.role
}

/**
 * No role means no management rights.
 */
private fun canManage(store: PlatformStore, project: Project, principal: UserPrincipal): Boolean =
    roleOf(store, project, principal)?.canManage() == true

/**
 * The store and the project of the `projectId` path parameter, when the caller may see it (and
 * manage it, with [manage]); else answers 404 (not visible) or 403 (visible, not manageable).
 */
internal suspend fun ApplicationCall.projectOrRespond(manage: Boolean): Pair<PlatformStore, Project>? {
    val store = platformStoreOrRespond() ?: return null
    val principal = principal<UserPrincipal>()!!
    // A missing, non-numeric or unknown project id gives null and then a 404.
    val project = parameters["projectId"]?.toLongOrNull()?.let { store.findProjectById(it) }
    val role = project?.let { roleOf(store, it, principal) }
    // A project the caller can't see answers the same 404 as one that doesn't exist.
    if (project == null || role == null) {
        respondFailure(HttpStatusCode.NotFound, "NOT_FOUND", "Project not found")
        return null
    }
    // Visible but not manageable answers 403.
    if (manage && !role.canManage()) {
        respondFailure(HttpStatusCode.Forbidden, "FORBIDDEN", "Only the project's owners can change this")
        return null
    }
    return store to project
}

/** The platform store, for administrators only; else answers 403. */
private suspend fun ApplicationCall.adminStoreOrRespond(): PlatformStore? {
    val store = platformStoreOrRespond() ?: return null
    // Checks the roles from the principal, not the stored user record.
    if (!principal<UserPrincipal>()!!.isAdmin()) {
        respondFailure(HttpStatusCode.Forbidden, "FORBIDDEN", "Administrators only")
        return null
    }
    return store
}

private suspend fun ApplicationCall.respondFailure(status: HttpStatusCode, code: String, message: String) =
    respond(status, ApiResponse.failure<Unit>(ApiError(code, message)))

/** The platform store, or a 503 answer when it isn't running. */
internal suspend fun ApplicationCall.platformStoreOrRespond(): PlatformStore? {
    val store = ServiceRegistry.platformStore
    // Answers 503 and returns null, so callers just return.
    if (store == null) respondFailure(HttpStatusCode.ServiceUnavailable, "STORE_UNAVAILABLE", "Platform store not available")
    return store
}

/** The caller's user record, or a 404 answer when it is gone. */
internal suspend fun ApplicationCall.currentUserOrRespond(principal: UserPrincipal): User? {
    val store = platformStoreOrRespond() ?: return null
    // A non-numeric principal id and a missing record both give the 404 below.
    val user = principal.userId.toLongOrNull()?.let { store.findUserById(it) }
    if (user == null) respondFailure(HttpStatusCode.NotFound, "USER_NOT_FOUND", "User not found")
    return user
}
