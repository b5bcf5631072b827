/*
 * Formats a byte as two lowercase hex digits, so 10 gives "0a" and -1 gives "ff".
 */
package io.soltemex.execution.impl

internal val HexByteFormatter = { b: Byte -> "%02x".format(b) }
