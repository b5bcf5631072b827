package io.soltemex.governor.aia

/**
 * Strips whitespace, quotes and markdown decoration characters from both ends.
 */
internal val TrimDecorationsLambda: (String) -> String = {
    it.trim().trim('"', '\'', '#', '*', ' ')
}
