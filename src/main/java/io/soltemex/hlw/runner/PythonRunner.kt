package io.soltemex.hlw.runner

import io.soltemex.sandbox.SandboxManager
import io.soltemex.util.ChildEnv
import io.soltemex.util.PlatformUtil
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * P Line Runner — executes Python code as a subprocess.
 *
 * - Working dir: {sandbox home}/sessions/{sessionId}/
 * - Timeout: configurable (default 300s)
 */
class PythonRunner(
    private val pythonPath: String = PlatformUtil.pythonCommand,
    private val defaultTimeoutMs: Long = 300_000
) {
    /**
     * Execute P Line (Python) code in the session sandbox.
     *
     * @param pythonCode Python source code to execute
     * @param variables Optional variables injected as SOLTEMEX_VAR_<name> env vars
     * @param userId User ID for sandbox resolution
     * @param sessionId Execution session ID
     * @param projectId Project ID for sandbox resolution
     * @param apiBaseUrl Base URL for soltemex callback API
     * @param execToken Token for callback API authentication
     * @param timeoutMs Execution timeout (default: the runner's default timeout)
     * @return P Line result with stdout, stderr, exit code, structured output (if any)
     */
    fun run(
        pythonCode: String,
        variables: Map<String, String> = emptyMap(),
        userId: String,
        sessionId: String,
        projectId: Long? = null,
        apiBaseUrl: String = "http://localhost:${System.getenv("SOLTEMEX_PORT") ?: "8777"}",
        execToken: String = "",
        timeoutMs: Long = defaultTimeoutMs
    ): PLineResult {
        // Resolve sandbox directory
        val sandbox = SandboxManager.INSTANCE.getOrCreateUserHome(userId, sessionId, projectId)
        val sessionDir = sandbox.path.resolve("sessions").resolve(sessionId)
        sessionDir.toFile().mkdirs()

        // Write P Line script to sandbox
        val scriptId = UUID.randomUUID().toString().take(8)
        // A random 8-character suffix lets concurrent runs in one session directory use distinct
        // script files.
        val scriptFile = sessionDir.resolve("_pline_$scriptId.py").toFile()

        // Snapshot files before execution for artifact detection
        val filesBefore = listFilesRecursive(sessionDir.toFile())

        // The `finally` deletes the script on every path, including timeout and exceptions. Files
        // the script created are left in place.
        try {
            // Inject soltemex client auto-import preamble
            val helperPath = resolveHelperPath()
            val codeWithPreamble = withSdkPreamble(pythonCode, helperPath)
            scriptFile.writeText(codeWithPreamble)

            // Build environment variables
            val envVars = mutableMapOf<String, String>().apply {
                // soltemex-specific env vars
                put("SOLTEMEX_API_BASE", apiBaseUrl)
                // Set even when empty, so the script always sees the variable.
                put("SOLTEMEX_EXEC_TOKEN", execToken)
                put("SOLTEMEX_SESSION_ID", sessionId)
                put("SOLTEMEX_USER_ID", userId)
                put("SOLTEMEX_SANDBOX_PATH", sessionDir.toString())

                // Force UTF-8 for Python subprocess stdout/stderr
                put("PYTHONIOENCODING", "utf-8")
                put("PYTHONUTF8", "1")

                // Project context
                if (projectId != null) {
                    put("SOLTEMEX_PROJECT_ID", projectId.toString())
                }

                // Helper library path
                if (helperPath != null) {
                    val sep = File.pathSeparator
                    val existing = System.getenv("PYTHONPATH")?.let { "$sep$it" } ?: ""
                    // The helper path goes in front so the bundled `soltemex` package wins over any
                    // same-named package on an inherited PYTHONPATH.
                    put("PYTHONPATH", "$helperPath$existing")
                }

                // User-defined variables (prefixed)
                variables.forEach { (k, v) ->
                    put("SOLTEMEX_VAR_${k.uppercase()}", v)
                }
            }

            // Execute as subprocess
            val processBuilder = ProcessBuilder(pythonPath, "-X", "utf8", scriptFile.absolutePath)
                .directory(sessionDir.toFile())
                .redirectErrorStream(false)

            // Scrub first, then add our variables, so the injected values survive and override
            // anything inherited.
            ChildEnv.scrub(processBuilder.environment())
            processBuilder.environment().putAll(envVars)

            val process = processBuilder.start()

            // Read stdout/stderr in parallel to prevent buffer deadlock
            val startTime = System.currentTimeMillis()
            // Only the reader threads append to these lists. This thread reads them after the
            // joins below.
            val stdoutLines = mutableListOf<String>()
            val stderrLines = mutableListOf<String>()

            // Stream stdout line-by-line to console (for live progress visibility)
            val stdoutThread = Thread {
                process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.forEach { line ->
                        stdoutLines.add(line)
                        // Only step and LLM markers are echoed live. Every line is still kept for
                        // parsing.
                        if (line.startsWith("[PLINE_STEP]")) {
                        println("[PLINE-LIVE] $line")
                        } else if (line.startsWith("[PLINE_LLM_")) {
                            println("[PLINE-LIVE] $line")
                        }
                    }
                }
            }.apply { isDaemon = true; start() }

            val stderrThread = Thread {
                process.errorStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.forEach { line ->
                        stderrLines.add(line)
                        // Also stream real-time errors to console
                        if (line.contains("Error") || line.contains("Traceback")) {
                            println("[PLINE-LIVE-ERR] $line")
                        }
                    }
                }
            }.apply { isDaemon = true; start() }

            // The reader threads are already draining both pipes. Without them, a child that fills
            // a pipe buffer would block, and this wait would run to the timeout.
            val completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            val duration = System.currentTimeMillis() - startTime

            // On timeout, the exit code is -1 and no artifacts are collected. The process is
            // killed before the joins so its pipes close and the readers can reach end of stream.
            if (!completed) {
                process.destroyForcibly()
                // Give reader threads a moment to flush partial output
                stdoutThread.join(1000)
                stderrThread.join(1000)

                val partialStdout = stdoutLines.joinToString("\n")
                val partialStderr = stderrLines.joinToString("\n")

                // Extract partial step traces from whatever was collected
                val partialSteps = extractSteps(partialStdout)

                // Log what we collected before timeout
                val lastKnownStep = partialSteps.lastOrNull()
                println("[PLINE] Timeout after ${timeoutMs}ms: _pline_$scriptId.py " +
                    "(lastStep=${lastKnownStep?.name ?: "none"}, stdoutLines=${stdoutLines.size}, stderrLines=${stderrLines.size})")
                if (partialStderr.isNotBlank()) {
                    println("[PLINE-STDERR] ${partialStderr.takeLast(500)}")
                }

                return PLineResult(
                    exitCode = -1,
                    stdout = partialStdout,
                    stderr = partialStderr.ifBlank { "P Line timeout after ${timeoutMs}ms" },
                    durationMs = duration,
                    artifacts = emptyList(),
                    steps = partialSteps
                )
            }

            // Wait for reader threads to finish
            stdoutThread.join(3000)
            stderrThread.join(3000)

            val stdout = stdoutLines.joinToString("\n")
            val stderr = stderrLines.joinToString("\n")
            // Safe to call because `completed` is true; on an unfinished process this would throw.
            val exitCode = process.exitValue()

            // Try to parse structured output from the last JSON line (scan from bottom)
            val outputJson = extractOutputJson(stdout)

            // Extract [PLINE_STEP] traces
            val steps = extractSteps(stdout)

            // Extract [PLINE_LLM_DECIDE] and [PLINE_LLM_GENERATE] metadata
            val llmDecisions = extractLlmDecisions(stdout)
            val llmGenerations = extractLlmGenerations(stdout)

            // Detect artifacts (new files created during execution)
            val filesAfter = listFilesRecursive(sessionDir.toFile())
            // Only paths that did not exist before the run count, so files the script overwrote
            // are not reported. The snapshot was taken before the script was written, so the
            // script itself must be removed here.
            val artifacts = (filesAfter - filesBefore) - setOf(scriptFile.absolutePath)

            println("[PLINE] exit=$exitCode duration=${duration}ms artifacts=${artifacts.size} script=_pline_$scriptId.py")
            if (stderr.isNotBlank()) println("[PLINE-STDERR] $stderr")

            return PLineResult(
                exitCode = exitCode,
                stdout = stdout,
                stderr = stderr,
                durationMs = duration,
                outputJson = outputJson,
                artifacts = artifacts.toList(),
                steps = steps,
                llmDecisions = llmDecisions,
                llmGenerations = llmGenerations
            )
        } finally {
            // Clean up P Line script (artifacts stay)
            scriptFile.delete()
        }
    }

    /**
     * Result of one run. `exitCode` is -1 on timeout, and then `outputJson`, artifacts and LLM
     * lists are left at their defaults.
     */
    data class PLineResult(
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
        val durationMs: Long,
        val outputJson: JsonObject? = null,
        val artifacts: List<String> = emptyList(),
        val steps: List<StepInfo> = emptyList(),
        val llmDecisions: List<LlmDecideInfo> = emptyList(),
        val llmGenerations: List<LlmGenerateInfo> = emptyList()
    )

    /**
     * One finished step from a `[PLINE_STEP]` line. A missing `duration_ms` gives 0.
     */
    data class StepInfo(
        val name: String,
        val status: String,
        val durationMs: Long = 0,
        val detail: String? = null
    )

    data class LlmDecideInfo(
        val question: String,
        val choice: String,
        val reasoning: String,
        val model: String,
        val latencyMs: Long,
        val tokens: Int
    )

    data class LlmGenerateInfo(
        val instruction: String,
        val model: String,
        val latencyMs: Long,
        val tokens: Int,
        val outputLen: Int
    )

    /** Extract final-result JSON from stdout, skipping streaming markers */
    private fun extractOutputJson(stdout: String): JsonObject? {
        val markers = listOf("[PLINE_STEP]", "[PLINE_LLM_")
        for (line in stdout.lines().reversed()) {
            val trimmed = line.trim()
            if (markers.any { trimmed.startsWith(it) }) continue
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                // A line that looks like JSON but fails to parse ends the search with null;
                // earlier lines are not tried.
                return try { Json.parseToJsonElement(trimmed).jsonObject } catch (_: Exception) { null }
            }
            // Scanning stops at the first non-blank line that is neither a marker nor a
            // brace-wrapped line. Example: a `{...}` line followed by a plain "done" line yields
            // null.
            if (trimmed.isNotBlank()) break // non-JSON line → stop
        }
        return null
    }

    /** Extract [PLINE_STEP] lines from stdout and parse as step traces */
    private fun extractSteps(stdout: String): List<StepInfo> {
        val marker = "[PLINE_STEP]"
        return stdout.lines()
            .filter { it.startsWith(marker) }
            .mapNotNull { line ->
                try {
                    val json = Json.parseToJsonElement(line.removePrefix(marker)).jsonObject
                    StepInfo(
                        name = (json["name"] as? JsonPrimitive)?.content ?: return@mapNotNull null,
                        status = (json["status"] as? JsonPrimitive)?.content ?: "unknown",
                        durationMs = (json["duration_ms"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0,
                        detail = (json["detail"] as? JsonPrimitive)?.content
                    )
                } catch (_: Exception) { null }
            }
            .filter { it.status != "running" } // skip "running" before-markers, keep final
    }

    /** Extract [PLINE_LLM_DECIDE] lines */
    private fun extractLlmDecisions(stdout: String): List<LlmDecideInfo> {
        val marker = "[PLINE_LLM_DECIDE]"
        return stdout.lines()
            .filter { it.startsWith(marker) }
            .mapNotNull { line ->
                try {
                    val json = Json.parseToJsonElement(line.removePrefix(marker)).jsonObject
                    LlmDecideInfo(
                        question = (json["question"] as? JsonPrimitive)?.content ?: "",
                        choice = (json["choice"] as? JsonPrimitive)?.content ?: "",
                        reasoning = (json["reasoning"] as? JsonPrimitive)?.content ?: "",
                        model = (json["model"] as? JsonPrimitive)?.content ?: "",
                        latencyMs = (json["latencyMs"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0,
                        tokens = (json["tokens"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                    )
                } catch (_: Exception) { null }
            }
    }

    /** Extract [PLINE_LLM_GENERATE] lines */
    private fun extractLlmGenerations(stdout: String): List<LlmGenerateInfo> {
        val marker = "[PLINE_LLM_GENERATE]"
        return stdout.lines()
            .filter { it.startsWith(marker) }
            .mapNotNull { line ->
                try {
                    val json = Json.parseToJsonElement(line.removePrefix(marker)).jsonObject
                    LlmGenerateInfo(
                        instruction = (json["instruction"] as? JsonPrimitive)?.content ?: "",
                        model = (json["model"] as? JsonPrimitive)?.content ?: "",
                        latencyMs = (json["latencyMs"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0,
                        tokens = (json["tokens"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
                        outputLen = (json["outputLen"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                    )
                } catch (_: Exception) { null }
            }
    }

    companion object {
        /** The list of Python SDK source files bundled into the soltemex jar. */
        private val SDK_FILES = listOf(
            "__init__.py", "api.py", "client.py", "context.py", "llm.py",
            "mail.py", "pdf.py", "slack.py", "spreadsheet.py", "ssh.py",
            "webfetch.py", "word.py"
        )

        fun isAvailable(): Boolean {
            return try {
                val process = ProcessBuilder(PlatformUtil.pythonCommand, "--version")
                    .redirectErrorStream(true)
                    .start()
                process.waitFor(5, TimeUnit.SECONDS)
                // If Python has not exited within 5 s, `exitValue` throws and the catch reports
                // false.
                process.exitValue() == 0
            } catch (_: Exception) {
                false
            }
        }

        /** Once per JVM: has the Python SDK been refreshed from the jar for this process? */
        @Volatile private var sdkRefreshed = false

        /**
         * Inject a preamble pre-binding the Python SDK, placed AFTER any leading
         * `from __future__` imports (a future import is a syntax error mid-file).
         * Wrapped in try/except so an SDK import failure never blocks execution.
         */
        private fun withSdkPreamble(code: String, helperPath: String?): String {
            val lines = code.lines()
            // Index just past the last `from __future__` line, or 0 when there is none, so the
            // preamble goes first. Example: future imports on lines 0 and 1 give 2, so the
            // preamble starts at line 2.
            val futureEnd = lines.indexOfLast { it.trimStart().startsWith("from __future__") } + 1
            val boot = buildList {
                if (helperPath != null) {
                    // Quotes are stripped so the path cannot end the Python string early. Trailing
                    // separators are trimmed because a raw string literal cannot end in a single
                    // backslash.
                    add("import sys as _soltemex_sys; _soltemex_sys.path.insert(0, r\"${helperPath.replace("\"", "").trimEnd('\\', '/')}\")")
                }
                add("try:")
                add("    from soltemex import api, ssh, slack, mail, word, spreadsheet, pdf, webfetch, context, llm")
                add("except Exception:")
                add("    pass")
            }
            return (lines.take(futureEnd) + boot + lines.drop(futureEnd)).joinToString("\n")
        }
    }

    /**
     * Absolute paths, so before and after sets compare directly. A missing directory gives an
     * empty set.
     */
    private fun listFilesRecursive(dir: File): Set<String> {
        if (!dir.isDirectory) return emptySet()
        return dir.walk()
            .filter { it.isFile }
            .map { it.absolutePath }
            .toSet()
    }

    /**
     * Resolve the Python helper library path (soltemex Python SDK).
     *
     * Resolution order:
     * 1. ~/.soltemex/python/ (refreshed once per JVM from the bundled SDK)
     * 2. Auto-provision: extract bundled Python SDK from jar → ~/.soltemex/python/
     * 3. /opt/soltemex/python/ (Docker/deployment fallback)
     */
    private fun resolveHelperPath(): String? {
        // 1. Installed to user home
        val userHome = File(System.getProperty("user.home"), ".soltemex/python")
        if (userHome.isDirectory) {
            // Runs on the first call that finds an existing install; later calls return at the
            // flag check.
            refreshSdkFromClasspathOnce(userHome) // keep the installed SDK current with the bundled one
            return userHome.absolutePath
        }

        // 2. Auto-provision from bundled resources
        if (!userHome.exists()) {
            val extracted = extractSdkFromClasspath(userHome)
            if (extracted) return userHome.absolutePath
        }

        // 3. Docker/deployment fallback
        val opt = File("/opt/soltemex/python")
        if (opt.isDirectory) return opt.absolutePath

        return null
    }

    /**
     * Once per JVM lifetime: overwrite stale `soltemex/<sdk>.py` files under the
     * target dir with the current bundled SDK.
     */
    private fun refreshSdkFromClasspathOnce(targetDir: File) {
        // Double-checked locking on the volatile flag. The flag is set before the work, so a
        // failed refresh is not retried in this JVM.
        if (sdkRefreshed) return
        synchronized(PythonRunner::class.java) {
            if (sdkRefreshed) return
            sdkRefreshed = true
            try {
                val soltemexDir = File(targetDir, "soltemex")
                soltemexDir.mkdirs()
                var updated = 0
                for (name in SDK_FILES) {
                    val resourcePath = "/soltemex-python-sdk/$name"
                    // An SDK file missing from the bundle is skipped, and the installed copy is
                    // left as it is.
                    val bytes = javaClass.getResourceAsStream(resourcePath)?.use { it.readBytes() } ?: continue
                    val target = File(soltemexDir, name)
                    // Only rewrite when content actually differs — avoids churning
                    // mtimes on no-op builds and keeps the install dir quiet.
                    val changed = !target.isFile || !target.readBytes().contentEquals(bytes)
                    if (changed) {
                        target.writeBytes(bytes)
                        updated++
                    }
                }
                if (updated > 0) {
                    println("[PLINE-SDK] Refreshed $updated Python SDK file(s) from bundled SDK → ${soltemexDir.absolutePath}")
                }
            } catch (e: Exception) {
                // Non-fatal: stale files still work, just won't pick up recent SDK changes
                println("[PLINE-SDK] SDK refresh failed (existing files kept): ${e.message}")
            }
        }
    }

    /**
     * Extract the bundled SDK files into `soltemex/` under the target dir.
     * Returns true if at least one file was extracted.
     */
    private fun extractSdkFromClasspath(targetDir: File): Boolean {
        val soltemexDir = File(targetDir, "soltemex")
        return try {
            // The directory exists after this even if no resource is found, so later calls take
            // the first branch and serve the empty install.
            soltemexDir.mkdirs()
            var count = 0
            for (name in SDK_FILES) {
                val resourcePath = "/soltemex-python-sdk/$name"
                val stream = javaClass.getResourceAsStream(resourcePath) ?: continue
                stream.use { input ->
                    File(soltemexDir, name).outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                count++
            }
            // With zero files extracted, the caller falls back to /opt or to no helper path.
            if (count > 0) {
                println("[PLINE-SDK] Auto-provisioned $count Python SDK files → ${soltemexDir.absolutePath}")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            println("[PLINE-SDK] Auto-provision failed: ${e.message}")
            false
        }
    }
}
