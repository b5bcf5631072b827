package io.soltemex.governor

/**
 * JVM 전용 LRU 캐시.
 *
 * LinkedHashMap access-order 모드를 활용하여 캐시 hit 시 해당 항목을 Most Recently Used로 승격한다.
 * 항목이 256개를 넘으면 가장 오래 사용되지 않은 항목을 제거한다.
 */
private class WindowStartCache : LinkedHashMap<Int, Int>(64, 0.75f, true) {
    /**
     * Checked after each insert; the 257th entry evicts the least recently accessed one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Int>?): Boolean = size > 256
}
