/*
 * Lists the fallback choices an on-error policy can name; FAIL is its default.
 */
package io.soltemex.hlw.runner

enum class OnErrorFallback {
    FAIL,
    SKIP,
    ABORT,
    DECIDE
}
