package io.soltemex.hlw.validation

/**
 * DryRun 결과
 */
data class DryRunResult(
    val valid: Boolean,
    val layers: List<List<Int>>?,
    val errors: List<HlwValidationError>,
    val warnings: List<HlwValidationError> = emptyList()
)
