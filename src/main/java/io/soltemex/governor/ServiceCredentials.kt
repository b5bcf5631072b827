package io.soltemex.governor

/**
 * 서비스 인증 정보
 *
 * 외부 서비스의 로그인에 사용하는 계정 정보입니다.
 */
data class ServiceCredentials(
    /** 사용자명 */
    val username: String,

    /** 비밀번호 */
    val password: String,

    /** 역할 (선택 사항) */
    val role: String? = null,

    /** 사용자 직접 제공 여부 */
    val userProvided: Boolean = false,
)
