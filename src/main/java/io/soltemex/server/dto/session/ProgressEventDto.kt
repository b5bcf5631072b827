package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/** A progress note of a running turn (the `progress` SSE event). */
@Serializable
data class ProgressEventDto(
    val message: String?,
    val phase: String,
    val governorId: String? = null,
    val displayName: String? = null,
)
