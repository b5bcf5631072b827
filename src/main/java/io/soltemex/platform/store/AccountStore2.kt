/*
 * Declares the account store contract: creating, finding and deleting users, updating password,
 * profile and status, keeping refresh tokens, and checking logins and credentials.
 */
package io.soltemex.platform.store

import io.soltemex.platform.model.AccountUser
import io.soltemex.platform.model.RefreshTokenRecord

/**
 * Account 저장소 인터페이스
 */
interface AccountStore2 {
    fun createUser(username: String, password: String, email: String, displayName: String? = null): AccountUser
    fun findUserById(userId: Long): AccountUser?
    fun findUserByName(username: String): AccountUser?
    fun deleteUser(userId: Long)
    fun changePassword(userId: Long, newPassword: String): Boolean
    /**
     * Both fields default to null, so a caller can pass only the one it changes.
     */
    fun updateProfile(userId: Long, displayName: String? = null, email: String? = null): Boolean
    fun updateStatus(userId: Long, status: Int): Boolean
    /**
     * deviceInfo may be null, and the stored token can be looked up by its string through
     * findRefreshToken.
     */
    fun storeRefreshToken(userId: Long, token: String, deviceInfo: String?, expiresAt: Long)
    fun findRefreshToken(token: String): RefreshTokenRecord?
    fun isUsernameTaken(username: String): Boolean
    fun getLoginFailureCount(userId: Long): Int
    fun recordLoginAttempt(userId: Long, ipAddress: String, userAgent: String)
    fun authenticate(username: String, password: String): AccountUser?
    fun verifyPassword(userId: Long, password: String): Boolean
}
