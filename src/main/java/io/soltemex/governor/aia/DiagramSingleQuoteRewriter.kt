package io.soltemex.governor.aia

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Rewrites a single-quoted `data-diagram='...'` value, replacing `<br>` tags and
 * literal `\n` sequences with a space.
 */
internal object DiagramSingleQuoteRewriter {
    fun kotlin.text.MatchResult.rewriteDiagramSingleQuote(): String {
        // The "\\n" here is the two-character text, so real newline characters are kept.
        val singlePayload = groupValues[1]
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), " ")
            .replace("\\n", " ")
        return "data-diagram='$singlePayload'"
    }
}
