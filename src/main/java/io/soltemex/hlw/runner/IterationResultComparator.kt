package io.soltemex.hlw.runner

import kotlin.comparisons.compareValues

/**
 * Sorts iteration results by index ascending, whatever order they finished in.
 */
class IterationResultComparator : Comparator<HlwRunner2.IterationResult> {
    override fun compare(a: HlwRunner2.IterationResult, b: HlwRunner2.IterationResult): Int =
        compareValues(a.index, b.index)
}
