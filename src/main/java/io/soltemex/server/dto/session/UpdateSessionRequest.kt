package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * An omitted JSON field and an explicit null both decode to null here.
 */
@Serializable
data class UpdateSessionRequest(
    val title: String? = null,
    val color: String? = null,
    /** true면 color를 명시적으로 NULL 초기화 */
    val removeColor: Boolean = false,
)
