package io.soltemex.governor.aia

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Rewrites a double-quoted `data-diagram="..."` value, replacing `<br>` tags and
 * literal `\n` sequences with a space.
 */
internal object DiagramDoubleQuoteRewriter {
    fun kotlin.text.MatchResult.rewriteDiagramDoubleQuote(): String {
        // <br>, <br/> and <BR /> all match; a real newline character is left as it is.
        val safePayload = groupValues[1]
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), " ")
            .replace("\\n", " ")
        return "data-diagram=\"$safePayload\""
    }
}
