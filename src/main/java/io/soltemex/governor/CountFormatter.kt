/*
 * Formats a count entry as key, space, number and 건, e.g. "a 3건".
 */
package io.soltemex.governor

private fun Map.Entry<String, Int>.formatCount() = "$key ${value}건"
