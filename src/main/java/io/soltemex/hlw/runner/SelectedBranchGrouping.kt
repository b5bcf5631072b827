/*
 * Groups execution records by selected branch for Kotlin Grouping operations such as eachCount.
 */
package io.soltemex.hlw.runner

/** Branch 선택 별 요소. */
class SelectedBranchGrouping(private val source: Iterable<HlwNodeExecutionRecord2>) : Grouping<HlwNodeExecutionRecord2, String> {
    override fun sourceIterator(): Iterator<HlwNodeExecutionRecord2> = source.iterator()
    /**
     * Every record must have a selected branch, and a null one throws here.
     */
    override fun keyOf(element: HlwNodeExecutionRecord2): String = element.selectedBranch!!
}
