/*
 * Four next-action choices whose names and order match ContinuationAction's, so the two can be
 * mapped by name.
 */
package io.soltemex.governor

// ═══════════════════════════════════════════════════════════════
// Next Action
// ═══════════════════════════════════════════════════════════════

enum class NextAction {
    CONTINUE_EXECUTION,
    AWAIT_USER,
    NEEDS_CONFIRMATION,
    LONG_RUNNING
}
