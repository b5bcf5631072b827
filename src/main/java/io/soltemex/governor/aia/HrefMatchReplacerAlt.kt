package io.soltemex.governor.aia

import kotlin.text.MatchResult

/**
 * Second regex replacement callback that delegates to the owner's match conversion.
 */
internal class HrefMatchReplacerAlt(private val owner: AiaDocumentEditor) : (MatchResult) -> CharSequence {
    /**
     * Same conversion as HrefMatchReplacer, routed through owner.matchToText.
     */
    override fun invoke(m: MatchResult): CharSequence = owner.matchToText(m)
}
