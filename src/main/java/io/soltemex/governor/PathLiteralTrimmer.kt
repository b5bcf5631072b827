package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Trims trailing '/', '\\', and '*' characters from captured path-literal regex groups.
 */
internal object PathLiteralTrimmer : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String =
        result.groupValues[1].trimEnd('/', '\\', '*')
}
