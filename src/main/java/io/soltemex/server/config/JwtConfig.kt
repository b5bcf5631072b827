/*
 * Issues and checks the server's JWTs. algorithm supplies one HMAC256 key per metadata store,
 * creating and storing a random secret when none exists. generateToken signs with that key, and
 * verifier and principalOf check tokens with it. Tokens therefore stay valid across restarts only
 * while the stored secret stays the same.
 */
package io.soltemex.server.config

import com.auth0.jwt.JWT
import com.auth0.jwt.JWTVerifier
import com.auth0.jwt.algorithms.Algorithm
import io.soltemex.auth.AuthScheme
import io.soltemex.platform.model.User
import io.soltemex.server.registry.ServiceRegistry
import java.security.SecureRandom
import java.util.Base64
import java.util.Date

/**
 * JWT issuer and verifier of the `auth-jwt` provider and the token checks outside it (terminal,
 * OAuth authorize, file download, exec token).
 *
 * Tokens are HMAC-SHA256 signed with the installation's secret, kept in the metadata store
 * (`jwt_secret`, made on first use), and carry the claims `userId` (also the subject), `roles`,
 * `projectId` and `sessionId`.
 */
object JwtConfig {
    val instance: JwtConfig get() = this

    const val ISSUER = "soltemex"
    const val AUDIENCE = "soltemex-api"
    const val REALM = "soltemex"

    /** Access-token lifetime in seconds (24 h, as `LoginResponse.expiresIn` says). */
    const val EXPIRES_IN_SECONDS = 86_400L

    private const val SECRET_KEY = "jwt_secret"

    @Volatile private var cached: Pair<Any, Algorithm>? = null

    /** The signing algorithm over the stored secret, read once per metadata store (a restarted registry reads it anew). */
    private fun algorithm(): Algorithm {
        val meta = ServiceRegistry.metaStore
        // This is an identity comparison: a different store object, even one with the same
        // contents, causes the algorithm to be rebuilt.
        cached?.takeIf { it.first === meta }?.let { return it.second }
        return synchronized(this) {
            // The secret is read inside the lock, so a thread that enters after another has
            // created one gets the stored value instead of generating its own. 48 random bytes
            // give a 64-character Base64 secret.
            val secret = meta.get(SECRET_KEY) ?: ByteArray(48).also { SecureRandom().nextBytes(it) }
                .let { Base64.getEncoder().encodeToString(it) }.also { meta.put(SECRET_KEY, it) }
            Algorithm.HMAC256(secret).also { cached = meta to it }
        }
    }

    /** Verifies signature, issuer, audience and expiry. */
    fun verifier(): JWTVerifier = JWT.require(algorithm()).withIssuer(ISSUER).withAudience(AUDIENCE).build()

    /** Issues a signed token for [userId]; [sessionId] marks a token handed to a session's scripts. */
    fun generateToken(
        userId: String,
        roles: List<String>,
        projectId: Long? = null,
        sessionId: String? = null,
        expiresInSeconds: Long = EXPIRES_IN_SECONDS
    ): String {
        val now = System.currentTimeMillis()
        // expiresInSeconds is converted to milliseconds; the default of 86,400 gives an expiry
        // 86,400,000 ms after the issue time.
        return JWT.create()
            .withIssuer(ISSUER)
            .withAudience(AUDIENCE)
            .withSubject(userId)
            .withClaim("userId", userId)
            .withClaim("roles", roles)
            .apply { if (projectId != null) withClaim("projectId", projectId) }
            .apply { if (sessionId != null) withClaim("sessionId", sessionId) }
            .withIssuedAt(Date(now))
            .withExpiresAt(Date(now + expiresInSeconds * 1000))
            .sign(algorithm())
    }

    /** The principal a valid token stands for; null when it doesn't verify or names no user. */
    fun principalOf(token: String): UserPrincipal? = try {
        // verify throws on a bad signature, issuer or audience, or on an expired token; the catch
        // below turns any such failure into null.
        val decoded = verifier().verify(token)
        // A missing roles claim defaults to just user, and a missing projectId gives null. The
        // sessionId claim is not read here.
        decoded.getClaim("userId").asString()?.takeIf { it.isNotBlank() }?.let { userId ->
            UserPrincipal(
                userId = userId,
                roles = decoded.getClaim("roles").asList(String::class.java) ?: listOf("user"),
                projectId = decoded.getClaim("projectId").asLong(),
                authType = AuthScheme.JWT
            )
        }
    } catch (_: Exception) {
        null
    }

    /** Roles of a platform user: `user`, plus `admin` for administrators. */
    fun rolesOf(user: User): List<String> = if (user.isAdmin) listOf("user", "admin") else listOf("user")
}

/** The other name callers use for [JwtConfig]. */
typealias JwtConfig2 = JwtConfig
