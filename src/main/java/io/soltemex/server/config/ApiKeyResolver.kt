/*
 * Turns an API key into a UserPrincipal. resolve looks up the key record, rejects it if isExpired
 * says so, then requires an active user. It builds the principal from that user's roles and the
 * key's project.
 */
package io.soltemex.server.config

import io.soltemex.auth.AuthScheme
import io.soltemex.platform.model.ApiKeyRecord
import io.soltemex.server.registry.ServiceRegistry
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * API-key resolver of the `auth-apikey` provider: the raw key from [HEADER] is looked up by its hash
 * in the platform store, and stands for its user within its project.
 */
object ApiKeyResolver {

    /** Header carrying the raw key (the CORS setup allows it). */
    const val HEADER = "X-API-Key"

    /**
     * The principal of [rawKey]: null when the key is unknown or expired, its user is gone or
     * inactive, or no platform store is running.
     */
    fun resolve(rawKey: String): UserPrincipal? {
        if (rawKey.isBlank()) return null
        // The key is passed to findApiKey exactly as given. A null repository, as when no platform
        // store is running, ends in null.
        val record = ServiceRegistry.platformRepository?.findApiKey(rawKey) ?: return null
        if (isExpired(record)) return null
        // Roles are read from the current user record, so a change in admin status also applies to
        // existing keys.
        val user = ServiceRegistry.platformStore?.findUserById(record.userId)?.takeIf { it.isActive } ?: return null
        return UserPrincipal(
            userId = user.userId.toString(),
            roles = JwtConfig.rolesOf(user),
            projectId = record.projectId,
            authType = AuthScheme.API_KEY
        )
    }

    /** A key whose `expiresAt` has passed (or can't be read) is expired; none means no expiry. */
    fun isExpired(record: ApiKeyRecord, now: Instant = Instant.now()): Boolean {
        val at = record.expiresAt?.takeIf { it.isNotBlank() } ?: return false
        // A key is expired when now is at or after the expiry instant. A non-blank value that
        // parseExpiry cannot read counts as expired, while a missing or blank one never expires.
        return parseExpiry(at)?.let { !now.isBefore(it) } ?: true
    }

    /** An ISO instant, or an ISO date (the key then holds through that day, UTC); null if neither. */
    fun parseExpiry(value: String): Instant? =
        runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { LocalDate.parse(value).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
}
