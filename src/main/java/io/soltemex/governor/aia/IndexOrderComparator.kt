package io.soltemex.governor.aia

/**
 * Orders keys by where rid sits in each key's owned list; an absent rid gives -1 and sorts first,
 * and a key missing from owned throws.
 */
class IndexOrderComparator(
    private val owned: Map<String, List<String>>,
    private val rid: String,
) : kotlin.Comparator<String> {
    override fun compare(o1: String, o2: String): Int =
        compareValues(owned[o1]!!.indexOf(rid), owned[o2]!!.indexOf(rid))
}
