/*
 * Serializable value pairing a cell string with a label.
 */
package io.soltemex.templates

import kotlinx.serialization.Serializable

/**
 * Sheet and format default to null, so decoding allows them missing.
 */
@Serializable
data class FillableCell(
    val cell: String,
    val label: String,
    val sheet: String? = null,
    val format: String? = null,
)
