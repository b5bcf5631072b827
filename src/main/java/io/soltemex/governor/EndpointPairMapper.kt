/*
 * Maps a regex match to group 1 uppercased paired with group 2 minus trailing backticks, colons,
 * commas and periods.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

fun toEndpointPair(result: MatchResult): Pair<String, String> =
    result.groupValues[1].uppercase() to result.groupValues[2].trimEnd('`', ':', ',', '.')

val EndpointPairMapper: (MatchResult) -> Pair<String, String> = ::toEndpointPair
