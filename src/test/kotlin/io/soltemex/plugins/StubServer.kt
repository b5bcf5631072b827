/*
 * Starts a Python script as a child process with port argument 0, reads its first output line to
 * learn the port, and kills the process on close.
 */
package io.soltemex.plugins

import java.io.File

/**
 * Runs one of the Python stand-ins under `stubs/` on a free port for the length of a test class.
 */
class StubServer(script: String) : AutoCloseable {
    private val process: Process = ProcessBuilder("python3", File(script).absolutePath, "0")
        .redirectErrorStream(true)
        .start()

    /** `http://127.0.0.1:<port>` */
    val baseUrl: String

    init {
        // Blocks until the script prints; null means it exited, and waitFor supplies its exit
        // code.
        val first = process.inputStream.bufferedReader().readLine()
            ?: error("stub $script exited: ${process.waitFor()}")
        baseUrl = "http://127.0.0.1:" + first.removePrefix("PORT ").trim()
    }

    override fun close() {
        process.destroy()
    }
}
