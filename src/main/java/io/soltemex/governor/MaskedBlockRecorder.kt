package io.soltemex.governor

/**
 * Remembers each matched block and replaces it with an indexed `[[BLOCK_n]]` placeholder.
 */
private class MaskedBlockRecorder(private val blocks: MutableList<String>) : (MatchResult) -> CharSequence {
    fun recordBlock(result: MatchResult): CharSequence {
        blocks.add(result.value)
        // The index is the block's position in the list, so `[[BLOCK_n]]` maps back to
        // `blocks[n]`.
        return "[[BLOCK_${blocks.size - 1}]]"
    }

    override fun invoke(p1: MatchResult): CharSequence = recordBlock(p1)
}
