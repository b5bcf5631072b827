package io.soltemex.hlw.model

import io.soltemex.governor.FormOption
import kotlinx.serialization.Serializable

/**
 * Workflow 입력 파라미터 정의 (WorkflowOutput의 짝).
 */
@Serializable
data class WorkflowInput(
    val name: String,
    val type: String = "string",
    val description: String = "",
    val required: Boolean = true,
    val defaultValue: String? = null,
)

/**
 * One field of an Input node's form. [type] is one of text, number, select, radio, checkbox,
 * date, datetime, email, url, textarea; select and radio take [options].
 */
@Serializable
data class InputField(
    val name: String,
    val label: String = "",
    val type: String = "text",
    val required: Boolean = false,
    val hint: String? = null,
    val defaultValue: String? = null,
    val options: List<FormOption>? = null,
    val min: Double? = null,
    val max: Double? = null,
    val step: Double? = null,
    val maxLength: Int? = null,
    val pattern: String? = null,
    val patternMessage: String? = null,
)
