/*
 * Four continuation choices with the same names as NextAction's, yet a separate, incompatible
 * type.
 */
package io.soltemex.governor

enum class ContinuationAction {
    CONTINUE_EXECUTION,
    AWAIT_USER,
    NEEDS_CONFIRMATION,
    LONG_RUNNING
}
