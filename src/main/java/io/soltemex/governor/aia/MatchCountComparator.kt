/*
 * Orders fact entries by how many of their numeric keys are in the keyword set, most matches
 * first.
 */
package io.soltemex.governor.aia

class MatchCountComparator(
    private val keywords: Set<String>
) : Comparator<SectionRunner.FactIndex> {
    override fun compare(
        left: SectionRunner.FactIndex,
        right: SectionRunner.FactIndex
    ): Int {
        // Scores are recomputed on every comparison, so a sort calls numericKeys many times per
        // entry.
        val rightScore = SectionRunner.shared.numericKeys(right.text).count { it in keywords }
        val leftScore = SectionRunner.shared.numericKeys(left.text).count { it in keywords }
        return compareValues(rightScore, leftScore)
    }
}
