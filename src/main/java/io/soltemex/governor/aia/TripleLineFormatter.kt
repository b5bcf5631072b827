/*
 * Shows a triple's second and third strings, each cut to 30 characters, joined by an arrow after a
 * leading pipe; the first string is unused.
 */
package io.soltemex.governor.aia

object TripleLineFormatter : (Triple<String, String, String>) -> CharSequence {
    override fun invoke(
        triple: Triple<String, String, String>,
    ): CharSequence =
        " | ${triple.second.take(30)} → ${triple.third.take(30)}"
}
