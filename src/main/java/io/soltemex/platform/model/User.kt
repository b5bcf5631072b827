package io.soltemex.platform.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * User - 사용자 정보
 *
 * soltemex 플랫폼의 사용자 정보를 담는 데이터 클래스입니다.
 *
 * @property userId 사용자 고유 ID
 * @property email 이메일
 * @property displayName 표시 이름
 * @property isActive 활성화 여부
 * @property createdAt 생성 시각
 * @property updatedAt 수정 시각
 */
@Serializable
data class User(
    val userId: Long = 0L,
    val email: String,
    val displayName: String,
    val passwordHash: String,        // 비밀번호 해시
    val alias: String? = null,
    val avatarEmoji: String? = null,
    val isActive: Boolean = true,
    val isAdmin: Boolean = false,
    val canCreateProject: Boolean = false,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String? = null
)
