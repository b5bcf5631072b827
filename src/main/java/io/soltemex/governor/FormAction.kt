package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * Form 액션 버튼
 */
@Serializable
data class FormAction(
    val id: String,
    val label: String,
    val style: ActionStyle = ActionStyle.DEFAULT
)
