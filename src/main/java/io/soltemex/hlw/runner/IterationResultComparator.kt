/*
 * Orders iteration results by ascending index, so results finished out of order can be put back
 * into item order.
 */
package io.soltemex.hlw.runner

import kotlin.comparisons.compareValues

class IterationResultComparator : Comparator<HlwRunner.IterationResult> {
    override fun compare(a: HlwRunner.IterationResult, b: HlwRunner.IterationResult): Int =
        compareValues(a.index, b.index)
}
