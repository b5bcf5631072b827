/*
 * Sorts pairs by descending first-string length, so longer keys come first; equal lengths compare
 * equal.
 */
package io.soltemex.governor.aia

import java.util.Comparator
import kotlin.Pair

class PairKeyLengthComparator : Comparator<Pair<String, String>> {
        override fun compare(l: Pair<String, String>, r: Pair<String, String>): Int =
            compareValues(r.first.length, l.first.length)
    }
