/*
 * Sorts candidates by image size descending, swapping arguments to compareValues.
 */
package io.soltemex.governor.aia

class CandidateSizeComparator : Comparator<Candidate> {
    override fun compare(a: Candidate, b: Candidate) = compareValues(b.image.size, a.image.size)
}
