package io.soltemex.governor.aia

/** 문자열에 대한 Grouping 구현 — key는 자기 자신. */
class StringGrouping(private val delegate: Iterable<String>) : Grouping<String, String> {
    /**
     * Each call asks delegate for a new iterator. Grouping can be repeated only if delegate can be
     * iterated again.
     */
    override fun sourceIterator(): Iterator<String> = delegate.iterator()
    override fun keyOf(element: String): String = element
}
