package io.soltemex.governor

/**
 * Step 상세 정보 (선택적)
 */
data class StepDetail(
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
