package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Form Option DTO — 개별 선택지.
 */
@Serializable
data class FormOptionDto(
    val value: String,
    val label: String,
    val description: String? = null,
    val thumbnail: String? = null,
    val color: String? = null,
    val badge: String? = null,
    val icon: String? = null,
)
