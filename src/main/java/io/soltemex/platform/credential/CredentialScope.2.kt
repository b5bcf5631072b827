package io.soltemex.platform.credential

/**
 * CredentialScope - 크레덴셜 접근 범위
 */
enum class CredentialScope {
    /**
     * Each CredentialRecord carries exactly one scope, and listByScope filters on it.
     */
    SYSTEM,   // 시스템 크레덴셜
    PROJECT,  // 프로젝트 크레덴셜
    USER,     // 개인 크레덴셜
}
