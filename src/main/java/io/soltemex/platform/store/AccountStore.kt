package io.soltemex.platform.store

import io.soltemex.platform.model.AccountUser
import io.soltemex.platform.model.RefreshTokenRecord

/**
 * ═══════════════════════════════════════════════════════════════
 * AccountStore - 계정 저장소 인터페이스
 * ═══════════════════════════════════════════════════════════════
 *
 * 사용자 계정, Refresh Token, OAuth 연동을 관리한다.
 *
 * ═══════════════════════════════════════════════════════════════
 */
interface AccountStore {

    // ─── 유저 CRUD ───

    /** 유저 생성 */
    fun createUser(email: String, pwHash: String, alias: String, avatarUrl: String? = null): AccountUser

    /** ID로 유저 조회 */
    fun findUserById(id: Long): AccountUser?

    /** 이메일로 유저 조회 */
    fun findUserByEmail(email: String): AccountUser?

    /** 마지막 로그인 갱신 */
    fun updateLastLogin(userId: Long)

    /** 비밀번호 변경 */
    fun updatePassword(userId: Long, pwHash: String): Boolean

    /** 유저 프로필 갱신 (alias, avatar) */
    fun updateProfile(userId: Long, alias: String? = null, avatarUrl: String? = null): Boolean

    /** 유저 상태 변경 */
    fun updateStatus(userId: Long, status: Int): Boolean

    // ─── Refresh Token ───

    /** Refresh Token 저장 */
    fun saveRefreshToken(userId: Long, tokenHash: String, deviceId: String?, expiresAtEpochMs: Long)

    /** Refresh Token 조회 */
    fun findRefreshToken(tokenHash: String): RefreshTokenRecord?

    /** Refresh Token 삭제 */
    fun deleteRefreshToken(tokenHash: String): Boolean

    /** 유저의 모든 Refresh Token 삭제 */
    fun deleteAllRefreshTokens(userId: Long): Int

    // ─── OAuth ───

    /** OAuth 연동 */
    fun linkOAuthProvider(userId: Long, provider: String, providerUid: String)

    /** provider + providerUid로 유저 조회 */
    fun findUserByOAuth(provider: String, providerUid: String): AccountUser?

    /** OAuth 연동 해제 */
    fun unlinkOAuthProvider(userId: Long, provider: String): Boolean
}
