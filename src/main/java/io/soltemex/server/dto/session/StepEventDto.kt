package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Step Event Message
 */
@Serializable
data class StepEventDto(
    val stepId: String,
    val source: String,
    val title: String,
    val status: String,
    val nodeType: String? = null,
    val stepIndex: Int = 0,
    val totalSteps: Int? = null,
    val estimatedSeconds: Int? = null,
    val durationMs: Long? = null,
    val summary: String? = null,
    val detail: StepDetailDto? = null
)
