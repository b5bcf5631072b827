/*
 * Builds a replacement that joins group 1, the label, a space, group 2 and a colon; for example,
 * groups "# " and "12" with label "WO" give "# WO 12:".
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private fun formatWorkOrderLabel(label: String): (MatchResult).() -> CharSequence =
    { groupValues[1] + label + " " + groupValues[2] + ":" }
