/*
 * Starts the Python LLM stub on a port the OS picks, exposes its base URL and destroys the process
 * on close.
 */
package io.soltemex.execution

import java.io.File

/** The local LLM stand-in (`stubs/llm/llm_stub.py`) on a free port, for the length of a test class. */
class LlmStub : AutoCloseable {
    private val process: Process = ProcessBuilder("python3", File("stubs/llm/llm_stub.py").absolutePath, "--port", "0")
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()

    /** `http://127.0.0.1:<port>` */
    val baseUrl: String = "http://127.0.0.1:" + (process.inputStream.bufferedReader().readLine()
        ?: error("LLM stub exited: ${process.waitFor()}")).removePrefix("LISTENING ").trim()

    override fun close() {
        process.destroy()
    }
}
