package io.soltemex.execution

import kotlinx.serialization.Serializable

/**
 * 취소 이유
 */
@Serializable
data class CancelReason(
    val source: CancelSource,
    val message: String
)

/**
 * 취소 출처는 재시도 가능하지 않음
 */
fun CancelSource.isRetryable(): Boolean = false
