/*
 * Cuts a block's content to its first 500 characters for previews.
 */
package io.soltemex.governor.aia

internal object BlockPreviewFormatter : (SourceBlock) -> CharSequence {
    override fun invoke(block: SourceBlock): CharSequence = block.content.take(500)
}
