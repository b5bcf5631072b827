package io.soltemex.server.routes

import kotlin.text.MatchResult

/** Replaces a matched hex escape with the character of its first group's code. */
internal object HexEscapeReplacer : (MatchResult) -> CharSequence {
    /**
     * Group "41" yields "A"; a non-hex group throws NumberFormatException.
     */
    override fun invoke(mr: MatchResult) =
        mr.groupValues[1].toInt(16).toChar().toString()
}
