package io.soltemex.governor.aia

import kotlin.text.MatchResult

/**
 * Regex replacement callback that delegates to the owner's match conversion.
 */
internal class HrefMatchReplacer(private val owner: AiaDocumentEditor) : (MatchResult) -> CharSequence {
    /**
     * Each match becomes whatever owner.matchToText returns for it.
     */
    override fun invoke(m: MatchResult): CharSequence = owner.matchToText(m)
}
