package io.soltemex.hlw.validation

data class HlwValidationError2(
    val path: String,
    val message: String
) {
    /**
     * Renders under the name HlwValidationError, without the 2 suffix.
     */
    override fun toString(): String = "HlwValidationError(path=$path, message=$message)"
}
