package io.soltemex.governor

// Numbered listing line ("1: item") for a 0-based index into the held list.
internal class NumberedItemFormatter(private val items: List<String>) : (Int) -> CharSequence {
    /**
     * For items ["a"], i=0 gives "1: a"; an i outside the list throws.
     */
    override fun invoke(i: Int): CharSequence = "${i + 1}: ${items[i]}"
}
