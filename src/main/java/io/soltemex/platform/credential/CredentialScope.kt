package io.soltemex.platform.credential

/**
 * 크리덴셜 스코프 열거형.
 *
 * SYSTEM: 시스템 크리덴셜
 * PROJECT: 프로젝트 크리덴셜
 * USER: 개인 크리덴셜
 */
enum class CredentialScope {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes enum comparisons.
     */
    SYSTEM,
    PROJECT,
    USER,
}
