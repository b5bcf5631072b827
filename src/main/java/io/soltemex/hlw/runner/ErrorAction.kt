/*
 * Lists four error-handling choices, used as the fallback in OnErrorPolicy.
 */
package io.soltemex.hlw.runner

enum class ErrorAction {
    FAIL, SKIP, ABORT, DECIDE
}
