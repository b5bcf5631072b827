package io.soltemex.governor.aia

/**
 * 섹션 순서 유지 비교기 (기본 비교가 같으면 order 내 위치로 비교)
 */
class OrderComparator(
    private val base: Comparator<String>,
    private val order: List<String>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val baseResult = base.compare(a, b)
        if (baseResult != 0) return baseResult
        // Ties fall back to position in order. Keys not in order get -1 and sort first.
        return order.indexOf(a).compareTo(order.indexOf(b))
    }
}
