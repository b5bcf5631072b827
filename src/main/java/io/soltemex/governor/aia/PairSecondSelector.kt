package io.soltemex.governor.aia

/**
 * Maps an (Int, String) pair to its String, typed as CharSequence.
 */
internal val pairSecond: (Pair<Int, String>) -> CharSequence = { it.second }
