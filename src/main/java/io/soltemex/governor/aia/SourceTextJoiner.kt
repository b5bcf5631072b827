/*
 * Joins a source's title, excerpt and page text with newlines, skipping any null part.
 */
package io.soltemex.governor.aia

object SourceTextJoiner : (SourceRef) -> CharSequence {
    override fun invoke(ref: SourceRef): CharSequence = joinSourceText(ref)
    fun joinSourceText(ref: SourceRef): CharSequence = listOfNotNull(ref.title, ref.excerpt, ref.pageText).joinToString("\n")
}
