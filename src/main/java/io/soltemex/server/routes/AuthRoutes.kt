/*
 * Handles password sign-up, login and the current-user lookup. The register and login handlers get
 * the platform store through platformStoreOrRespond, which has already sent a response when it
 * returns null. Both issue a JWT from JwtConfig, with roles taken from rolesOf for the stored
 * user. Registration runs its duplicate check, user creation, first-user promotion and
 * default-project step as one unit under registerLock. Login checks passwords through
 * passwordMatches, which turns any BCrypt error into a mismatch.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.platform.model.User
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.auth.LoginRequest
import io.soltemex.server.dto.auth.LoginResponse
import io.soltemex.server.dto.auth.UserInfo
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.AuthResponse
import io.soltemex.server.dto.platform.RegisterRequest
import org.mindrot.jbcrypt.BCrypt

fun Route.authRoutes() {
    route("/auth", authRoutesBlock)
}

/**
 * Password sign-up and login over the platform store (passwords hashed with BCrypt):
 *
 * - POST /auth/register — [RegisterRequest] → 201 [AuthResponse] (signed in). The first user of an
 *   installation becomes its administrator; every user gets a default project.
 * - POST /auth/login — [LoginRequest] → [LoginResponse]; a wrong e-mail or password is 401.
 * - GET /auth/me — the caller as [UserInfo].
 */
private val authRoutesBlock: Route.() -> Unit = {
    post("/register") {
        val store = call.platformStoreOrRespond() ?: return@post
        val req = call.receive<RegisterRequest>()
        val email = req.email.trim()
        // Only the e-mail is trimmed before this check. The password is only tested for being
        // empty, so a password of spaces passes, and the displayName must contain something other
        // than whitespace.
        if (email.isEmpty() || req.password.isEmpty() || req.displayName.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_REQUEST", "email, password and displayName are required")))
            return@post
        }
        // The block returns null only when the e-mail is already taken. Any other result is the
        // newly created user.
        val user = synchronized(registerLock) {
            if (store.findUserByEmail(email) != null) null
            else {
                // This check must run before createUser, because after the new user is created the
                // list would never be empty.
                val first = store.listUsers().isEmpty()
                // The BCrypt cost factor is 10, which means 2^10 rounds of key expansion. The
                // password is stored only as this hash.
                val created = store.createUser(email, req.displayName.trim(), BCrypt.hashpw(req.password, BCrypt.gensalt(10)),
                    alias = req.alias, avatarEmoji = req.avatarEmoji)
                if (first) store.updateUser(created.userId, isAdmin = true, canCreateProject = true)
                store.ensureDefaultProject(created.userId)
                // The user is read again so that the admin and project-creation flags set by
                // updateUser are in the returned value. The call falls back to created if the
                // lookup finds nothing.
                store.findUserById(created.userId) ?: created
            }
        }
        if (user == null) {
            call.respond(HttpStatusCode.Conflict, ApiResponse.failure<Unit>(ApiError("EMAIL_TAKEN", "A user with this e-mail already exists")))
            return@post
        }
        // The token is built from the re-read user, so the first user's roles already reflect the
        // admin promotion.
        call.respond(HttpStatusCode.Created, ApiResponse.success(AuthResponse(
            accessToken = JwtConfig.generateToken(user.userId.toString(), JwtConfig.rolesOf(user)),
            userId = user.userId, email = user.email, displayName = user.displayName, alias = user.alias,
            avatarEmoji = user.avatarEmoji, isAdmin = user.isAdmin, canCreateProject = user.canCreateProject
        )))
    }

    post("/login") {
        val store = call.platformStoreOrRespond() ?: return@post
        val req = call.receive<LoginRequest>()
        val user = store.findUserByEmail(req.email.trim())
        // The same answer for an unknown e-mail and a wrong password.
        if (user == null || !passwordMatches(req.password, user)) {
            call.respond(HttpStatusCode.Unauthorized, ApiResponse.failure<Unit>(ApiError("INVALID_CREDENTIALS", "Wrong e-mail or password")))
            return@post
        }
        // The active check comes after the password check, so only someone who knows the password
        // learns that the account is deactivated.
        if (!user.isActive) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("USER_INACTIVE", "This account is deactivated")))
            return@post
        }
        // Unlike register, login returns only the token and its lifetime, not the user's profile.
        call.respond(ApiResponse.success(LoginResponse(
            accessToken = JwtConfig.generateToken(user.userId.toString(), JwtConfig.rolesOf(user)),
            expiresIn = JwtConfig.EXPIRES_IN_SECONDS
        )))
    }

    authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
        get("/me") {
            // The !! relies on the surrounding authenticate block having set a UserPrincipal
            // before this handler runs.
            val principal = call.principal<UserPrincipal>()!!
            // currentUserOrRespond has already answered the call when it returns null. Roles in
            // the reply come from the principal, not from the stored user.
            val user = call.currentUserOrRespond(principal) ?: return@get
            call.respond(ApiResponse.success(UserInfo(
                userId = user.userId.toString(), username = user.email, email = user.email,
                roles = principal.roles, canCreateProject = user.canCreateProject, alias = user.alias
            )))
        }
    }
}

/** Serializes sign-ups, so one e-mail can't be registered twice at once and only one first user is made admin. */
private val registerLock = Any()

/** A stored hash that is no BCrypt hash never matches. */
internal fun passwordMatches(password: String, user: User): Boolean =
    runCatching { BCrypt.checkpw(password, user.passwordHash) }.getOrDefault(false)
