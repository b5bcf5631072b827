package io.soltemex.knowledge

import java.io.File

/**
 * The LLM stand-in (`stubs/llm/llm_stub.py`: chat, embeddings) on a free port for the length of a
 * test class.
 */
class LlmStub : AutoCloseable {
    private val process: Process = ProcessBuilder("python3", File("stubs/llm/llm_stub.py").absolutePath, "--port", "0")
        .redirectErrorStream(true)
        .start()

    /** `http://127.0.0.1:<port>` */
    val baseUrl: String

    init {
        val first = process.inputStream.bufferedReader().readLine() ?: error("llm stub exited: ${process.waitFor()}")
        baseUrl = "http://127.0.0.1:" + first.removePrefix("LISTENING").trim()
    }

    override fun close() {
        process.destroy()
    }
}
