package io.soltemex.governor.aia

import java.io.File
import kotlin.io.appendText

/** Debug log helper writing to the tmp directory. */
object VerifyDebugLog {
    private val logFile = File(System.getProperty("java.io.tmpdir"), "aia-verify-debug.log")

    /**
     * No newline is added; write failures are silently dropped.
     */
    fun appendLog(msg: String) {
        try { logFile.appendText(msg) } catch (_: Exception) {}
    }
}
