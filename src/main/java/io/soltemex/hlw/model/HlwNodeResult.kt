package io.soltemex.hlw.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * NodeResult — 노드 실행 결과.
 */
@Serializable
data class HlwNodeResult(
    val status: HlwStatus = HlwStatus.PENDING,
    val durationMs: Long? = null,
    val output: JsonElement? = null
)
