/*
 * Orders hits by modified, newest first, because b is compared before a.
 */
package io.soltemex.server.routes

class PcFileHitModifiedComparator : Comparator<PcFileHit> {
    override fun compare(a: PcFileHit, b: PcFileHit) = compareValues(b.modified, a.modified)
}
