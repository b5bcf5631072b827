/*
 * Strips any run of trailing periods, closing parentheses and quotes from the matched text.
 */
package io.soltemex.governor

internal object TrailingPunctuationTrimmer {
    fun trimTrailingPunctuation(result: MatchResult): String {
        return result.value.trimEnd('.', ')', '"', '\'')
    }
}
