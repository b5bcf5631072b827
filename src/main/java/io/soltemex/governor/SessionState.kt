package io.soltemex.governor

/**
 * Session State
 *
 * Represents the lifecycle state of a session.
 */
enum class SessionState {
    /** Session is active and can make requests */
    ACTIVE,

    /** Session is suspended (waiting for resume) */
    SUSPENDED,

    /** Session is completed (no further requests) */
    COMPLETED
}
