package io.soltemex.governor

/**
 * What [BuildErrorAnalyzer.analyze] makes of a failed build: the error categories (and the one
 * to fix first), where the errors are, the files behind them (path to content), the build output
 * cut to its errors, and the fixes static rules can name.
 */
data class BuildErrorAnalysis(
    val categories: List<BuildErrorCategory>,
    val primaryCategory: BuildErrorCategory,
    val errorLocations: List<ErrorLocation>,
    val rootCauseFiles: Map<String, String>,
    val mentionedFiles: Map<String, String>,
    val refinedOutput: String,
    val autoFixHints: List<String>,
)
