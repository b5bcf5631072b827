/*
 * Categories of run failure; isRetryable splits them into those a retry might fix and those it
 * will not.
 */
package io.soltemex.execution

/**
 * 실행 오류 분류
 */
enum class ErrorCategory {
    TIMEOUT,
    EXTERNAL_SERVICE_ERROR,
    IO_ERROR,
    PERMISSION_DENIED,
    CONTRACT_VIOLATION,
    RESOURCE_NOT_FOUND,
    UNKNOWN
}

/**
 * Transient failures (timeouts, outside services, I/O) may succeed on a retry; a contract
 * violation, a denied permission or a missing resource will not.
 */
val ErrorCategory.isRetryable: Boolean
    get() = when (this) {
        ErrorCategory.TIMEOUT,
        ErrorCategory.EXTERNAL_SERVICE_ERROR,
        ErrorCategory.IO_ERROR -> true
        // UNKNOWN counts as not retryable, so unclassified errors are never retried on this rule.
        ErrorCategory.PERMISSION_DENIED,
        ErrorCategory.CONTRACT_VIOLATION,
        ErrorCategory.RESOURCE_NOT_FOUND,
        ErrorCategory.UNKNOWN -> false
    }
