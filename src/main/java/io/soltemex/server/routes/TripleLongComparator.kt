/*
 * Orders triples by their Long third value, largest first.
 */
package io.soltemex.server.routes

import kotlin.Triple

class TripleLongComparator : Comparator<Triple<*, *, Long>> {
    override fun compare(a: Triple<*, *, Long>, b: Triple<*, *, Long>) = compareValues(b.third, a.third)
}
