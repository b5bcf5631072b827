/*
 * Reduces a list of opinions to one verdict plus a reason.
 */
package io.soltemex.dacs

interface ConsensusStrategy {
    fun evaluate(opinions: List<Opinion>): Pair<Consensus2, String>
}
