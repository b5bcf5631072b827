/*
 * Picks group 1 of the match, or group 2 when group 1 is empty.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

fun selectEntityName(result: MatchResult): String = result.groupValues[1].ifEmpty { result.groupValues[2] }

val WorkOrderEntityName: (MatchResult) -> String = ::selectEntityName
