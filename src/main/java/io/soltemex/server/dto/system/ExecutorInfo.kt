/*
 * Serializable shapes of the executor listing: one ExecutorInfo per executor, wrapped in
 * ExecutorsResponse as the answer body.
 */
package io.soltemex.server.dto.system

import kotlinx.serialization.Serializable

/**
 * 실행기 정보
 */
@Serializable
data class ExecutorInfo(
    val executorId: String,
    val executorType: String,
    val supportedStepTypes: List<String>,
    val status: String
)

@Serializable
data class ExecutorsResponse(
    val executors: List<ExecutorInfo>
)
