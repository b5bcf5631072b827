package io.soltemex.governor.aia

import io.soltemex.governor.DocumentChunk

/**
 * Exposes a chunk's text, unchanged, as a character sequence.
 */
internal object ContentSelector : (DocumentChunk) -> CharSequence {
    override fun invoke(chunk: DocumentChunk): CharSequence = chunk.text
}
