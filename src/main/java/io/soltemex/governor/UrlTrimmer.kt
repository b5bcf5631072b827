/*
 * Drops trailing dots, commas and semicolons from the match: "a.b,;" becomes "a.b".
 */
package io.soltemex.governor

private fun MatchResult.trimUrl(): String {
    return value.trimEnd('.', ',', ';')
}
