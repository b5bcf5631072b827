package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Form Action DTO — 폼에 표시할 액션 버튼.
 */
@Serializable
data class FormActionDto(
    val id: String,
    val label: String,
    val style: String = "DEFAULT",
)
