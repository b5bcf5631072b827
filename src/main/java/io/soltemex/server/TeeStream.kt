/*
 * Sends every write and flush to both wrapped streams, primary first; an exception from primary
 * stops the secondary call.
 */
package io.soltemex.server

import java.io.OutputStream

internal class TeeStream(
    private val primary: OutputStream,
    private val secondary: OutputStream
) : OutputStream() {
    override fun write(b: Int) { primary.write(b); secondary.write(b) }
    override fun write(b: ByteArray, off: Int, len: Int) { primary.write(b, off, len); secondary.write(b, off, len) }
    override fun flush() { primary.flush(); secondary.flush() }
}
