package io.soltemex.governor.aia

import kotlin.text.Regex

/**
 * Sorting is lexicographic on strings, so "100" sorts before "9".
 */
private class SortedNumberFinder(private val regex: Regex) {
    // All regex matches in the text, commas removed, sorted.
    fun findSortedNumbers(of: String): List<String> = regex.findAll(of).map { it.value.replace(",", "") }.sorted().toList()
}
