/*
 * Pairs a marker string with an integer position, ordered by pos through MarkerPosComparator.
 */
package io.soltemex.governor

internal data class MarkerPos(val marker: String, val pos: Int)
