package io.soltemex.hlw.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a workflow is started. Schedules live in the stored record (cron expression), so the
 * trigger only names the kind.
 */
@Serializable
data class HlwTrigger(
    val type: HlwTriggerType = HlwTriggerType.MANUAL,
)

@Serializable
enum class HlwTriggerType {
    @SerialName("manual") MANUAL,
}

/** Hint for a Transform node; shown to the LLM in lowercase. */
@Serializable
enum class TransformHint {
    @SerialName("extract") EXTRACT,
}
