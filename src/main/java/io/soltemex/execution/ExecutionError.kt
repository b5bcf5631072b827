/*
 * Serializable error value, with factories for the common categories.
 */
package io.soltemex.execution

import kotlinx.serialization.Serializable

/**
 * 실행 오류 — category, machine-readable code and a message for people.
 */
@Serializable
data class ExecutionError(
    val category: ErrorCategory,
    val code: String,
    val message: String
) {
    companion object {
        fun contractViolation(code: String, message: String) =
            ExecutionError(ErrorCategory.CONTRACT_VIOLATION, code, message)

        fun ioError(code: String, message: String) =
            ExecutionError(ErrorCategory.IO_ERROR, code, message)

        /**
         * unknown always uses the code "UNKNOWN"; callers supply only the message.
         */
        fun unknown(message: String) =
            ExecutionError(ErrorCategory.UNKNOWN, "UNKNOWN", message)
    }
}
