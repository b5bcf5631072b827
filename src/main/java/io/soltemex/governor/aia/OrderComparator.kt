package io.soltemex.governor.aia

/**
 * 섹션 순서 유지 비교기 (기본 비교가 같으면 order 내 위치로 비교)
 */
class OrderComparator(
    private val base: Comparator<String>,
    private val order: List<String>
) : Comparator<String> {
    override fun compare(p0: String, p1: String): Int {
        val baseResult = base.compare(p0, p1)
        if (baseResult != 0) return baseResult
        // Ties fall back to position in order. Keys not in order get -1 and sort first.
        return order.indexOf(p0).compareTo(order.indexOf(p1))
    }
}
