/*
 * Turns one byte into two lowercase hex digits. For example, 10 gives 0a and -1 gives ff.
 */
package io.soltemex.mcp

object FormatHexByte : (Byte) -> CharSequence {
    override fun invoke(it: Byte): String = "%02x".format(it)
}
