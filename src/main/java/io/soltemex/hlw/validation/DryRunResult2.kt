package io.soltemex.hlw.validation

/**
 * layers is non-null only when valid; warnings never change valid.
 */
data class DryRunResult2(
    val valid: Boolean,
    val layers: List<List<Int>>?,
    val errors: List<HlwValidationError2>,
    val warnings: List<HlwValidationError2> = emptyList()
) {
    override fun toString(): String =
        "DryRunResult(valid=$valid, layers=$layers, errors=$errors, warnings=$warnings)"
}
