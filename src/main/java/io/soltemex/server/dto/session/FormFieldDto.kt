package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 폼 필드 DTO (@Serializable)
 */
@Serializable
data class FormFieldDto(
    val type: String,

    // ── Common ──
    val name: String,
    val label: String,
    val required: Boolean = true,
    val hint: String? = null,

    // ── Text/Textarea ──
    val multiline: Boolean? = null,
    val maxLength: Int? = null,
    val pattern: String? = null,
    val patternMessage: String? = null,

    // ── Range/Number ──
    val min: Double? = null,
    val max: Double? = null,
    val step: Double? = null,

    // ── Select/Radio/Checkbox ──
    val options: List<FormOptionDto>? = null,
    val multiple: Boolean? = null,
    val defaultValue: String? = null,
    val defaultChecked: Boolean? = null,
    val value: String? = null,
    val columns: Int? = null,

    // ── Select ──
    val allowCustom: Boolean? = null,

    // ── CSS Range ──
    val unit: String? = null,
    val showValue: Boolean? = null,

    // ── Image ──
    val previewUrl: String? = null,
    val height: Int? = null,

    // ── CSS Range ──
    val cssBindings: Map<String, String>? = null
)
