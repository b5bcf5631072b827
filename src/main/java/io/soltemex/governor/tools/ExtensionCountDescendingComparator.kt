package io.soltemex.governor.tools

/** 두 번째 값 기준 내림차순 정렬 */
private class ExtensionCountDescendingComparator : Comparator<Pair<String, Int>> {
    /**
     * The arguments are swapped for descending order, so counts 5 and 2 sort as 5 then 2.
     */
    override fun compare(o1: Pair<String, Int>, o2: Pair<String, Int>): Int = compareValues(o2.second, o1.second)
}
