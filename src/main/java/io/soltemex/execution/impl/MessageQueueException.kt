package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionError

/**
 * MessageQueueException - 메시지 큐 작업 중 발생하는 예외
 *
 * @param code 에러 코드
 * @param message 에러 메시지
 * @param isTimeout 타임아웃 여부
 */
class MessageQueueException(
    val code: String,
    override val message: String,
    val isTimeout: Boolean = false
) : Exception(message) {

    /**
     * ExecutionError로 변환
     */
    fun toExecutionError(): ExecutionError {
        // Only a timeout becomes TIMEOUT; every other queue failure is reported as
        // EXTERNAL_SERVICE_ERROR, with code and message unchanged.
        return ExecutionError(
            category = if (isTimeout) ErrorCategory.TIMEOUT else ErrorCategory.EXTERNAL_SERVICE_ERROR,
            code = code,
            message = message
        )
    }
}
