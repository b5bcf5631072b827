/*
 * Prefixes a block's content with the wiki tag and drops its channel, source and confidence.
 */
package io.soltemex.governor.aia

// ========== SourceBlock content formatters ==========

internal object WikiBlockTextMapper : kotlin.jvm.functions.Function1<SourceBlock, CharSequence> {
    fun formatWikiBlock(b: SourceBlock): CharSequence = "[WIKI] ${b.content}"
    override fun invoke(block: SourceBlock): CharSequence = formatWikiBlock(block)
}
