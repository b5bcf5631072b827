/*
 * Pairs a retry count with a fallback ErrorAction, defaulting to zero retries and FAIL.
 */
package io.soltemex.hlw.runner

data class OnErrorPolicy(
    val retryCount: Int = 0,
    val fallback: ErrorAction = ErrorAction.FAIL
)
