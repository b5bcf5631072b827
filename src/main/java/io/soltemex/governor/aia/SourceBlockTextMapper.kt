/*
 * Renders a block with its channel, source and confidence on a header line, then its content.
 */
package io.soltemex.governor.aia

// ========== SourceBlock renderer ==========

internal object SourceBlockTextMapper : kotlin.jvm.functions.Function1<SourceBlock, CharSequence> {
    fun formatBlockDetail(b: SourceBlock): CharSequence = "[${b.channel}/${b.source}] (${b.confidence})\n${b.content}"
    override fun invoke(block: SourceBlock): CharSequence = formatBlockDetail(block)
}
