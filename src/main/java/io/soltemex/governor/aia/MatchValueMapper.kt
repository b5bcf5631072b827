/*
 * Maps a regex match to its raw matched text, unchanged.
 */
package io.soltemex.governor.aia

private val MatchValueMapper = fun(result: MatchResult): String {
    return result.value
}
