package io.soltemex.governor

/**
 * Error location — distilled file/line/symbol.
 */
data class ErrorLocation(
    val filePath: String?,
    val lineNumber: Int?,
    val symbolName: String?,
    val rawLine: String
)
