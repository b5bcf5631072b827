/*
 * Names who stopped a run: the user, a timeout, or the system.
 */
package io.soltemex.execution

/**
 * 취소 출처
 */
enum class CancelSource {
    USER,
    TIMEOUT,
    SYSTEM
}
