/*
 * Sorts hits newest first by modified, by swapping the compareValues arguments.
 */
package io.soltemex.server.routes

class PcFileHitComparator : Comparator<PcFileHit> {
    override fun compare(a: PcFileHit, b: PcFileHit) = compareValues(b.modified, a.modified)
}
