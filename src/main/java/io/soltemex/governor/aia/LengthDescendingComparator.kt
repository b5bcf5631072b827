package io.soltemex.governor.aia

/** Orders strings by descending length. */
internal class LengthDescendingComparator : Comparator<String> {
    override fun compare(
        a: String,
        b: String,
    ): Int {
        // Equal lengths compare as 0. For example, "abc" sorts before "ab".
        return b.length.compareTo(a.length)
    }
}
