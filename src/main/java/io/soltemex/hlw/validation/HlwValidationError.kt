/*
 * Pairs a location path with a human-readable validation message.
 */
package io.soltemex.hlw.validation

data class HlwValidationError(
    val path: String,
    val message: String
)
