/*
 * Prefixes each line after the first with the label one position earlier, plus a space.
 */
package io.soltemex.governor.aia

import kotlin.collections.IndexedValue

private class IndexedJoiner(
    private val labels: List<String>,
) : (IndexedValue<String>) -> CharSequence {
    override fun invoke(iv: IndexedValue<String>): CharSequence {
        val (i, line) = iv
        // Index 2 takes labels[1], and index 0 stays bare.
        val label = if (i > 0) labels[i - 1] + " " else ""
        return label + line
    }
}
