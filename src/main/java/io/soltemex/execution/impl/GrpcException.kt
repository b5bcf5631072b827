/*
 * Carries a failure code and message; toExecutionError maps timeouts to TIMEOUT and all other
 * failures to EXTERNAL_SERVICE_ERROR, keeping code and message as given.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionError

class GrpcException(
    val code: String,
    override val message: String,
    val isTimeout: Boolean = false
) : Exception(message) {

    fun toExecutionError(): ExecutionError = ExecutionError(
        category = if (isTimeout) ErrorCategory.TIMEOUT else ErrorCategory.EXTERNAL_SERVICE_ERROR,
        code = code,
        message = message
    )
}
