/*
 * Formats a conflict triple as its claim followed by its id in brackets; the Int is ignored.
 */
package io.soltemex.governor.aia

class ConflictLineFormatter(private val map: Map<String, SourceRef>) : (Triple<String, String, Int>) -> CharSequence {
    override fun invoke(
        triple: Triple<String, String, Int>,
    ): CharSequence {
        val (cid, claim, _) = triple
        val src = map[cid]
        // A source with published value P gives "X [s1, P]". A missing source or published value
        // gives "X [s1]".
        return "$claim [$cid${src?.published?.let { ", $it" } ?: ""}]"
    }
}
