/*
 * Serializable workflow inspection result: validity, errors, warnings, optional auto-fix output
 * and duration in milliseconds.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * Only valid and durationMs lack defaults.
 */
@Serializable
data class HlwInspectResponse(
    val valid: Boolean,
    val errors: List<HlwInspectIssue> = emptyList(),
    val warnings: List<HlwInspectIssue> = emptyList(),
    val autoFixed: Boolean = false,
    val fixedWorkflow: String? = null,
    val fixSummary: List<String> = emptyList(),
    val durationMs: Long
)
