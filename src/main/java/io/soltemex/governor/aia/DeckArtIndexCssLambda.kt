/*
 * Builds the CSS rule masking `.sl-deck-art.a<i>` with variable `--deck-art-<i>`.
 */
package io.soltemex.governor.aia

private object DeckArtIndexCssLambda {
    fun deckArtRule(i: Int): CharSequence = ".sl-deck-art.a$i{-webkit-mask-image:var(--deck-art-$i);mask-image:var(--deck-art-$i)}"
}
