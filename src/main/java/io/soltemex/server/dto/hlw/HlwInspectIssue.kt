package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW inspection issue.
 */
@Serializable
data class HlwInspectIssue(
    val path: String,
    val message: String,
    val severity: String,
    val fixable: Boolean = false
)
