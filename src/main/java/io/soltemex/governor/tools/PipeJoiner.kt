/*
 * Joins strings with a space-pipe-space separator, so an empty list gives an empty string.
 */
package io.soltemex.governor.tools

object PipeJoiner {
    fun joinWithPipes(list: List<String>) = list.joinToString(" | ")
}
