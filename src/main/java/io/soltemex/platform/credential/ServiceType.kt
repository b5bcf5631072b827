package io.soltemex.platform.credential

/**
 * ServiceType — 크레덴셜 서비스 유형
 */
enum class ServiceType {
    SMTP,
    SLACK,
    DB,

    API,            // API 접근
    SSH,            // 원격 서버 접근
    REDIS,          // Redis 접근
    KAFKA,          // Kafka 접근
    CUSTOM,         // 커스텀 프로토콜

    // OAuth Identity Provider + 외부 플랫폼
    OAUTH_GOOGLE,       // Google OAuth
    OAUTH_MICROSOFT,    // Microsoft OAuth
    OAUTH_KAKAO,        // Kakao OAuth
    DISCORD,            // Discord
    TELEGRAM,           // Telegram
    LINE_WORKS,         // LINE WORKS
    KAKAO_WORK,         // 카카오 워크
    LINE_MESSAGING,     // LINE Messaging API
    NOTION,             // Notion API
    ATLASSIAN,          // Atlassian
    LINEAR,             // Linear API
    WEBHOOK,            // Generic Webhook
    // Gmail App Password
    GMAIL_APP_PASSWORD,
    /**
     * The semicolon ends the constant list so that the companion object can follow.
     */
    ;

    companion object {
        /**
         * This is a set lookup, so a new constant counts as a password type only if it is also
         * listed here.
         */
        val passwordServiceTypes = setOf(GMAIL_APP_PASSWORD, SMTP)
    }
}
