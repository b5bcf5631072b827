/*
 * Descending modified order: a later-modified hit sorts ahead.
 */
package io.soltemex.server.routes

class PcFileHitModifiedOrder : Comparator<PcFileHit> {
    override fun compare(a: PcFileHit, b: PcFileHit) = compareValues(b.modified, a.modified)
}
