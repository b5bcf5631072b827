package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonElement

/** loop iteration 1회분 결과. */
data class IterationResult(
    val index: Int,
    val success: Boolean,
    val outputs: Map<String, JsonElement> = emptyMap(),
    val iterRecords: List<HlwNodeExecutionRecord2> = emptyList(),
    val error: String? = null,
)
