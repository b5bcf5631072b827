/*
 * Describes the inputs a FormCard can hold as a sealed hierarchy, so a when over FormField is
 * exhaustive and a new kind forces every such when to change. Each kind is a data class whose
 * @SerialName becomes the value of the type discriminator, and each overrides the four abstract
 * properties in its constructor. Defaults mean most kinds need only a name and a label, while
 * Hidden needs a name and its value.
 */
package io.soltemex.governor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One input of a [FormCard]. Every kind has a [name] (the key its value is sent back under), a
 * [label], whether it is [required] and an optional [hint]; the kinds add what their control needs.
 * Serialized with a `type` discriminator naming the kind, as in the session DTO FormFieldDto.
 */
@Serializable
sealed class FormField {
    abstract val name: String
    abstract val label: String
    abstract val required: Boolean
    abstract val hint: String?

    @Serializable
    @SerialName("text")
    data class Text(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val multiline: Boolean = false,
        val maxLength: Int? = null,
        val pattern: String? = null,
        val patternMessage: String? = null,
    ) : FormField()

    /**
     * Inside FormField, this Number shadows kotlin.Number, so code here that means the Kotlin type
     * must qualify it fully.
     */
    @Serializable
    @SerialName("number")
    data class Number(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val min: Double? = null,
        val max: Double? = null,
        val step: Double? = null,
    ) : FormField()

    /**
     * Select, ImageSelect and RichCard share options and multiple; defaultValue stays a single
     * String even when multiple is true.
     */
    @Serializable
    @SerialName("select")
    data class Select(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val options: List<FormOption> = emptyList(),
        val multiple: Boolean = false,
        val defaultValue: String? = null,
    ) : FormField()

    @Serializable
    @SerialName("radio")
    data class Radio(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val options: List<FormOption> = emptyList(),
    ) : FormField()

    /**
     * Checkbox defaults to not required, unlike Text, Number and the other input kinds.
     */
    @Serializable
    @SerialName("checkbox")
    data class Checkbox(
        override val name: String,
        override val label: String,
        override val required: Boolean = false,
        override val hint: String? = null,
        val defaultChecked: Boolean = false,
    ) : FormField()

    /**
     * Hidden has an empty default label and no default for value, so value must always be
     * supplied.
     */
    @Serializable
    @SerialName("hidden")
    data class Hidden(
        override val name: String,
        override val label: String = "",
        override val required: Boolean = false,
        override val hint: String? = null,
        val value: String,
    ) : FormField()

    /**
     * Password keeps maxLength but has none of Text's pattern fields.
     */
    @Serializable
    @SerialName("password")
    data class Password(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val maxLength: Int? = null,
    ) : FormField()

    /**
     * Url carries only the four common properties.
     */
    @Serializable
    @SerialName("url")
    data class Url(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
    ) : FormField()

    /**
     * ImageSelect adds a columns count to Select's fields; like RichCard's, it is null by default.
     */
    @Serializable
    @SerialName("image_select")
    data class ImageSelect(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val options: List<FormOption> = emptyList(),
        val multiple: Boolean = false,
        val defaultValue: String? = null,
        val columns: Int? = null,
    ) : FormField()

    /**
     * ColorPalette takes a single defaultValue and an allowCustom flag that is false by default.
     */
    @Serializable
    @SerialName("color_palette")
    data class ColorPalette(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val options: List<FormOption> = emptyList(),
        val defaultValue: String? = null,
        val allowCustom: Boolean = false,
    ) : FormField()

    /**
     * Slider repeats Number's min, max and step and adds a numeric defaultValue, a unit string and
     * showValue, which defaults to true.
     */
    @Serializable
    @SerialName("slider")
    data class Slider(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val min: Double? = null,
        val max: Double? = null,
        val step: Double? = null,
        val defaultValue: Double? = null,
        val unit: String? = null,
        val showValue: Boolean = true,
    ) : FormField()

    @Serializable
    @SerialName("rich_card")
    data class RichCard(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val options: List<FormOption> = emptyList(),
        val multiple: Boolean = false,
        val columns: Int? = null,
    ) : FormField()

    /**
     * Preview defaults to not required; cssBindings is nullable, so null and an empty map are
     * distinct values.
     */
    @Serializable
    @SerialName("preview")
    data class Preview(
        override val name: String,
        override val label: String,
        override val required: Boolean = false,
        override val hint: String? = null,
        val previewUrl: String? = null,
        val height: Int? = null,
        val cssBindings: Map<String, String>? = null,
    ) : FormField()

    /**
     * Segmented takes options with one String default and no multiple flag.
     */
    @Serializable
    @SerialName("segmented")
    data class Segmented(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val options: List<FormOption> = emptyList(),
        val defaultValue: String? = null,
    ) : FormField()
}
