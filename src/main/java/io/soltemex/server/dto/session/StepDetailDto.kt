package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Step 실행 상세 정보
 */
@Serializable
data class StepDetailDto(
    val url: String? = null,
    val method: String? = null,
    val statusCode: Int? = null,
    val responseBody: String? = null,
    val error: String? = null,
    val actionType: String? = null,
    val input: String? = null,
    val output: String? = null,
    val thought: String? = null,
    val exitCode: Int? = null,
    val jobId: String? = null
)
