/*
 * Orders MarkerPos values by ascending pos, ignoring the marker text.
 */
package io.soltemex.governor

private class MarkerPosComparator : Comparator<MarkerPos> {
    override fun compare(o1: MarkerPos, o2: MarkerPos): Int {
        return o1.pos.compareTo(other = o2.pos)
    }
}
