package io.soltemex.governor.aia

/**
 * Orders (Int, String) pairs ascending by Int; equal Ints compare equal.
 */
internal val pairFirstInt: Comparator<Pair<Int, String>> = compareBy { it.first }
