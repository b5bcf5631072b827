package io.soltemex.governor

// Next escape level in the auth_ref resolver's level sequence.
internal object NextLevel : (Int) -> Int? {
    /**
     * Never returns null, so a sequence built with this function never ends.
     */
    override fun invoke(level: Int): Int = level + 1
}
