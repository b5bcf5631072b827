package io.soltemex.platform.credential

/**
 * 크리덴셜 서비스 타입.
 *
 * 커넥터 서비스 타입과 OAuth 프로바이더 타입
 * (OAUTH_GOOGLE, OAUTH_MICROSOFT, OAUTH_KAKAO)을 통합한 enum.
 */
enum class CredentialServiceType {
    SMTP,
    SLACK,
    DB,
    API,
    SSH,
    REDIS,
    KAFKA,
    CUSTOM,
    // ── OAuth provider types ──
    OAUTH_GOOGLE,
    OAUTH_MICROSOFT,
    OAUTH_KAKAO,
    DISCORD,
    TELEGRAM,
    LINE_WORKS,
    KAKAO_WORK,
    LINE_MESSAGING,
    NOTION,
    ATLASSIAN,
    LINEAR,
    WEBHOOK,
    GMAIL_APP_PASSWORD;

    /**
     * Only GMAIL_APP_PASSWORD and SMTP are members. Membership checks are false for every other
     * type, including DB and SLACK.
     */
    companion object {
        /** 커넥터 타입 집합 (GMAIL_APP_PASSWORD, SMTP) */
        val CONNECTOR_TYPES = setOf(GMAIL_APP_PASSWORD, SMTP)

        /** 비밀번호 기반 서비스 타입 (B 쪽 이름) */
        val passwordServiceTypes = CONNECTOR_TYPES
    }
}
