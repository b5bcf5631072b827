/*
 * Answers an LlmRequest by running the Claude Code CLI as a child process once per call. call
 * joins the system parts into one --append-system-prompt argument and writes the prompt to stdin.
 * It reads stdout on a helper thread while waiting up to the timeout, then parses the single JSON
 * result into content and usage and records it with LlmUsageTracker. A non-zero exit, non-JSON
 * output or an is_error result becomes an LlmProviderException.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * ClaudeCodeProvider — runs the local Claude Code CLI once per call:
 * `claude -p --output-format json --model <model> [--append-system-prompt <system>]`, the prompt on
 * stdin, and reads the JSON result (`{type:"result", result, is_error, usage, total_cost_usd}`).
 *
 * The program is `claude` on PATH, or the one `CLAUDE_CODE_BIN` names.
 */
class ClaudeCodeProvider(
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val binary: String = resolveBinary(),
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) : LlmProvider {

    companion object {
        const val DEFAULT_MODEL = "sonnet"
        const val DEFAULT_MAX_TOKENS = 8192
        const val DEFAULT_TIMEOUT_MS = 1_800_000L

        private val json = Json { ignoreUnknownKeys = true }

        private fun resolveBinary(): String = System.getenv("CLAUDE_CODE_BIN")?.takeIf { it.isNotBlank() } ?: "claude"

        /** True when the CLI answers `--version`. */
        fun isAvailable(): Boolean = try {
            val p = ProcessBuilder(resolveBinary(), "--version").redirectErrorStream(true).start()
            // waitFor is checked first because exitValue throws while the process is still
            // running, and a CLI that hangs past 5 seconds reports false.
            p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0
        } catch (_: Exception) {
            false
        }

        fun create(model: String = DEFAULT_MODEL): ClaudeCodeProvider = ClaudeCodeProvider(defaultModel = model)
    }

    /**
     * The whole call blocks on process I/O, so it runs on Dispatchers.IO.
     */
    override suspend fun call(request: LlmRequest): LlmResponse = withContext(Dispatchers.IO) {
        val model = request.model.ifBlank { defaultModel }
        val system = listOfNotNull(request.systemPrompt, request.systemPromptCacheable, request.systemPromptDynamic)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        val command = mutableListOf(binary, "-p", "--output-format", "json", "--model", model)
        // The flag is added only when some system text remains after blank parts are dropped.
        if (system.isNotEmpty()) command += listOf("--append-system-prompt", system)

        val process = try {
            // stderr is discarded so that it cannot fill its pipe, and a missing binary fails here
            // with CLAUDE_CLI_NOT_FOUND.
            ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: Exception) {
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CLAUDE_CLI_NOT_FOUND", "Cannot run '$binary': ${e.message}")
        }
        // use closes stdin after writing, which gives the CLI its end of input.
        process.outputStream.bufferedWriter().use { it.write(request.prompt) }
        val output = StringBuilder()
        // stdout is drained on its own thread so that a full pipe cannot stall the process while
        // waitFor runs.
        val reader = Thread { output.append(process.inputStream.bufferedReader().readText()) }.apply { start() }
        val timeout = request.timeoutMs ?: timeoutMs
        // On timeout the process is killed before CLAUDE_CLI_TIMEOUT is thrown.
        if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw LlmProviderException(ErrorCategory.TIMEOUT, "CLAUDE_CLI_TIMEOUT", "Claude CLI did not finish within ${timeout}ms")
        }
        // Waits up to 5 seconds for the reader to reach the end of output before the collected
        // output is read.
        reader.join(5_000)

        val result = runCatching { json.parseToJsonElement(output.toString().trim()).jsonObject }.getOrNull()
        // A non-zero exit, unparsable output or is_error true each count as failure. The message
        // shows the result text, or else the first 200 characters of raw output.
        if (process.exitValue() != 0 || result == null || (result["is_error"] as? JsonPrimitive)?.booleanOrNull == true) {
            val detail = (result?.get("result") as? JsonPrimitive)?.contentOrNull ?: output.toString().take(200)
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CLAUDE_CLI_ERROR",
                "Claude CLI failed (exit ${process.exitValue()}): $detail")
        }
        val usageObj = result["usage"] as? JsonObject
        fun count(key: String) = (usageObj?.get(key) as? JsonPrimitive)?.intOrNull ?: 0
        // Cost comes from total_cost_usd and is 0.0 when absent.
        val usage = LlmUsage.of(count("input_tokens"), count("output_tokens"), model).copy(
            cacheReadTokens = count("cache_read_input_tokens"),
            costUsd = (result["total_cost_usd"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
        )
        LlmUsageTracker.record(caller = "claude-code", input = usage.promptTokens, output = usage.completionTokens,
            cache = usage.cacheReadTokens, cost = usage.costUsd)
        // finishReason is always stop, and no tool blocks are returned.
        LlmResponse(
            content = (result["result"] as? JsonPrimitive)?.contentOrNull ?: "",
            finishReason = "stop",
            usage = usage,
        )
    }

    override suspend fun cancel(executionId: String): Boolean = true
}
