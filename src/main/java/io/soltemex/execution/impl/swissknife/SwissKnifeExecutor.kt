/*
 * execute checks the step, matches its action to an op, takes the context and runs the op on the
 * IO dispatcher. It wraps the op's JSON map in a StepOutput, lifting stdout and the exit code from
 * the map. Each op helper reads a string parameter map, resolves paths through the context and
 * returns JSON fields. shell also changes the context's working directory and last exit code, so
 * steps sharing one context see each other's effects. Exceptions from the ops become
 * ExecutionError results rather than being thrown.
 */
package io.soltemex.execution.impl.swissknife

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionError
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.StepOutput
import io.soltemex.execution.impl.OutputStreamer
import io.soltemex.util.PlatformUtil
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * SwissKnifeExecutor — native file and shell operations ([SwissKnifeOp]) inside a session's
 * [SwissKnifeContext] (working directory, environment, sandbox root, disk quota).
 *
 * It runs `PluginStep`s of plug-in [PLUGIN_ID] whose action names an op (`file_find`,
 * `content_search`, `file_read`, `system_info`, `file_write`, `file_edit`, `shell`). The context
 * comes from the execution context's `swissKnifeContext` resource, else a default one.
 */
class SwissKnifeExecutor(
    private val defaultContext: () -> SwissKnifeContext = SwissKnifeContextFactory,
) : Executor {

    companion object {
        const val PLUGIN_ID = "swissknife"
        /**
         * Caps the file_read content and, line by line, the captured shell output.
         */
        private const val MAX_OUTPUT_CHARS = 100_000
    }

    /**
     * Uses the same op lookup as execute.
     */
    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && step.pluginId == PLUGIN_ID && opOf(step.action) != null

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        val ps = step as? ExecutionStep.PluginStep
            ?: return ExecutionResult.contractViolation(step.stepId, "INVALID_STEP_TYPE", "SwissKnifeExecutor runs PluginStep only")
        val op = opOf(ps.action)
            ?: return ExecutionResult.contractViolation(ps.stepId, "UNKNOWN_OP", "Unknown SwissKnife op: ${ps.action}")
        // The default factory is invoked on each execute that has no swissKnifeContext resource.
        val sk = context.getResource("swissKnifeContext") as? SwissKnifeContext ?: defaultContext()
        val startedAt = Instant.now()
        // The analysis only adds warnings to the output; it does not stop the op from running.
        val risk = SwissKnifeRiskAnalyzer.analyze(op, ps.params)
        // Catch order matters: NoSuchFileException must come before the generic catch.
        // IllegalArgumentException also covers bad regex patterns, since PatternSyntaxException
        // extends it, so they surface as INVALID_PARAMS. The quota's IllegalStateException falls
        // through to SWISSKNIFE_ERROR.
        return try {
            val data = withContext(Dispatchers.IO) { run(op, ps.params, sk) }
            // Only ops that put stdout or exitCode in their map fill these fields; the file ops
            // leave them null.
            val stdout = (data["stdout"] as? JsonPrimitive)?.content
            val output = StepOutput(
                stepId = ps.stepId,
                json = data,
                stdout = stdout,
                exitCode = (data["exitCode"] as? JsonPrimitive)?.content?.toIntOrNull(),
                warnings = risk.warnings,
                durationMs = Instant.now().toEpochMilli() - startedAt.toEpochMilli(),
            )
            // Only successful outputs are registered in the context.
            context.addStepOutput(ps.stepId, output)
            ExecutionResult.success(output, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
        } catch (e: SandboxEscapeException) {
            fail(ps.stepId, startedAt, ExecutionError(ErrorCategory.PERMISSION_DENIED, "SANDBOX_ESCAPE", e.message ?: "outside sandbox"))
        } catch (e: IllegalArgumentException) {
            fail(ps.stepId, startedAt, ExecutionError.contractViolation("INVALID_PARAMS", e.message ?: "invalid parameters"))
        } catch (e: java.nio.file.NoSuchFileException) {
            fail(ps.stepId, startedAt, ExecutionError(ErrorCategory.RESOURCE_NOT_FOUND, "NOT_FOUND", "No such file: ${e.file}"))
        } catch (e: Exception) {
            fail(ps.stepId, startedAt, ExecutionError.ioError("SWISSKNIFE_ERROR", "${op.name} failed: ${e.message}"))
        }
    }

    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false

    /** Whether [file] passes the type filter ("file", "directory" or "any"). */
    fun matchesType(file: Path, typeFilter: String): Boolean = when (typeFilter) {
        "directory" -> Files.isDirectory(file)
        "any" -> true
        else -> Files.isRegularFile(file)
    }

    fun humanSize(bytes: Long): String = OutputStreamer.formatSizePublic(bytes)

    /**
     * Matching ignores case, so "file_read" and "FILE_READ" both give FILE_READ; anything else
     * gives null.
     */
    private fun opOf(action: String): SwissKnifeOp? =
        SwissKnifeOp.entries.firstOrNull { it.name.equals(action, ignoreCase = true) }

    private fun fail(stepId: String, startedAt: Instant, error: ExecutionError) =
        ExecutionResult.failure(error, ExecutionMeta.of(stepId, startedAt, Instant.now()))

    private fun run(op: SwissKnifeOp, p: Map<String, String>, sk: SwissKnifeContext): Map<String, JsonElement> = when (op) {
        SwissKnifeOp.FILE_FIND -> fileFind(p, sk)
        SwissKnifeOp.CONTENT_SEARCH -> contentSearch(p, sk)
        SwissKnifeOp.FILE_READ -> fileRead(p, sk)
        SwissKnifeOp.SYSTEM_INFO -> systemInfo()
        SwissKnifeOp.FILE_WRITE -> fileWrite(p, sk)
        SwissKnifeOp.FILE_EDIT -> fileEdit(p, sk)
        SwissKnifeOp.SHELL -> shell(p, sk)
    }

    /**
     * A missing or empty value throws IllegalArgumentException, which is reported as
     * INVALID_PARAMS.
     */
    private fun required(p: Map<String, String>, key: String): String =
        p[key]?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("'$key' is required")

    private fun fileFind(p: Map<String, String>, sk: SwissKnifeContext): Map<String, JsonElement> {
        val base = sk.resolvePath(p["path"] ?: ".")
        val results = mutableListOf<JsonObject>()
        val totalSize = Ref.LongRef()
        val matcher = FileSystems.getDefault().getPathMatcher("glob:" + (p["pattern"] ?: "*"))
        // The list is split on commas and trimmed, with empty items dropped, e.g. " a, ,b" becomes
        // [a, b].
        val exclude = p["exclude"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        // A missing or non-numeric limit means 100.
        val limit = p["limit"]?.toIntOrNull() ?: 100
        // The visitor gets the glob, default "*", and the type filter, default "file", and adds
        // matched sizes into totalSize.
        Files.walkFileTree(base, FileFindVisitor(results, limit, this, p["type"] ?: "file", base, matcher, exclude, totalSize))
        // "size" and "modified" sort in descending order; any other value, or none, sorts by name.
        val sorted = when (p["sort"]) {
            "size" -> results.sortedWith(BySizeDescendingComparator())
            "modified" -> results.sortedWith(ByModifiedDescendingComparator())
            else -> results.sortedWith(ByNameComparator())
        }
        return mapOf(
            "files" to JsonArray(sorted),
            "count" to JsonPrimitive(sorted.size),
            "totalSize" to JsonPrimitive(totalSize.element),
            "totalSizeHuman" to JsonPrimitive(humanSize(totalSize.element)),
        )
    }

    private fun contentSearch(p: Map<String, String>, sk: SwissKnifeContext): Map<String, JsonElement> {
        val pattern = required(p, "pattern")
        // The pattern uses regex syntax, not a glob; only the exact string "true" turns on
        // case-insensitive matching.
        val regex = if (p["ignoreCase"] == "true") Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
        val base = sk.resolvePath(p["path"] ?: ".")
        val matches = mutableListOf<JsonObject>()
        // An insertion-ordered set, so a file with several matches counts once in filesMatched.
        val matchedFiles = linkedSetOf<String>()
        val searched = Ref.IntRef()
        val glob = FileSystems.getDefault().getPathMatcher("glob:" + (p["glob"] ?: "*"))
        // By default, at most 100 matches from at most 1000 files, with no context lines.
        Files.walkFileTree(base, ContentSearchVisitor(matches, p["maxMatches"]?.toIntOrNull() ?: 100, searched,
            p["maxFiles"]?.toIntOrNull() ?: 1000, glob, regex, matchedFiles, p["contextLines"]?.toIntOrNull() ?: 0))
        return mapOf(
            "matches" to JsonArray(matches),
            "matchCount" to JsonPrimitive(matches.size),
            "filesSearched" to JsonPrimitive(searched.element),
            "filesMatched" to JsonPrimitive(matchedFiles.size),
        )
    }

    private fun fileRead(p: Map<String, String>, sk: SwissKnifeContext): Map<String, JsonElement> {
        val path = sk.resolvePath(required(p, "path"))
        // The whole file is read into memory before any line slicing.
        val bytes = Files.readAllBytes(path)
        // UTF-8 when the bytes are valid UTF-8, otherwise Latin-1 (every byte decodes).
        val (text, encoding) = try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes)).toString() to "UTF-8"
        } catch (_: CharacterCodingException) {
            String(bytes, Charsets.ISO_8859_1) to "ISO-8859-1"
        }
        // lines() splits on any line break, so "a\n" gives two lines, "a" and "", and an empty
        // file counts as one line.
        val lines = text.lines()
        val start = (p["offset"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val count = p["limit"]?.toIntOrNull() ?: 2000
        val end = minOf(lines.size, start - 1 + count)
        val content = if (start > lines.size) "" else lines.subList(start - 1, end).joinToString("\n")
        // Content is cut to MAX_OUTPUT_CHARS after slicing, while endLine still reports the last
        // sliced line.
        return mapOf(
            "path" to JsonPrimitive(path.toString()),
            "content" to JsonPrimitive(content.take(MAX_OUTPUT_CHARS)),
            "encoding" to JsonPrimitive(encoding),
            "totalLines" to JsonPrimitive(lines.size),
            "startLine" to JsonPrimitive(start),
            "endLine" to JsonPrimitive(end),
        )
    }

    private fun systemInfo(): Map<String, JsonElement> {
        val rt = Runtime.getRuntime()
        val os = ManagementFactory.getOperatingSystemMXBean()
        val disks = File.listRoots().map { root ->
            JsonObject(mapOf(
                "root" to JsonPrimitive(root.path),
                "total" to JsonPrimitive(humanSize(root.totalSpace)),
                "free" to JsonPrimitive(humanSize(root.usableSpace)),
            ))
        }
        // The load average is negative where the platform cannot supply one. Used memory is the
        // heap allocated so far minus its free part.
        return mapOf(
            "os" to JsonPrimitive("${os.name} ${os.version} (${os.arch})"),
            "cpus" to JsonPrimitive(os.availableProcessors),
            "loadAverage" to JsonPrimitive(os.systemLoadAverage),
            "jvmMemoryUsed" to JsonPrimitive(humanSize(rt.totalMemory() - rt.freeMemory())),
            "jvmMemoryMax" to JsonPrimitive(humanSize(rt.maxMemory())),
            "processes" to JsonPrimitive(ProcessHandle.allProcesses().count()),
            "disks" to JsonArray(disks),
        )
    }

    private fun fileWrite(p: Map<String, String>, sk: SwissKnifeContext): Map<String, JsonElement> {
        val path = sk.resolvePath(required(p, "path"))
        // A missing content writes an empty file, replacing any existing text; the text is encoded
        // as UTF-8.
        val content = p["content"] ?: ""
        val bytes = content.toByteArray()
        // The quota check covers only the new bytes. Going over throws IllegalStateException,
        // which execute reports as SWISSKNIFE_ERROR.
        if (sk.isQuotaExceeded(bytes.size.toLong())) {
            throw IllegalStateException("Sandbox disk quota exceeded (${humanSize(sk.maxDiskBytes)})")
        }
        path.parent?.let { Files.createDirectories(it) }
        // Checked before writing, so created is true only when the file did not exist.
        val existed = Files.exists(path)
        Files.write(path, bytes)
        return mapOf(
            "path" to JsonPrimitive(path.toString()),
            "bytes" to JsonPrimitive(bytes.size),
            "created" to JsonPrimitive(!existed),
        )
    }

    private fun fileEdit(p: Map<String, String>, sk: SwissKnifeContext): Map<String, JsonElement> {
        val path = sk.resolvePath(required(p, "path"))
        val old = required(p, "old")
        val new = p["new"] ?: ""
        val text = Files.readString(path)
        // old is literal unless regex is exactly "true"; then it is a pattern and new may use
        // group references like $1. In literal mode escapeReplacement keeps a $ in new as plain
        // text.
        val regex = if (p["regex"] == "true") Regex(old) else Regex(Regex.escape(old))
        val count = regex.findAll(text).count()
        // Zero matches fail. Several matches also fail unless replaceAll is "true", e.g. old found
        // 3 times without it is rejected.
        require(count > 0) { "'old' text not found in $path" }
        val replaceAll = p["replaceAll"] == "true"
        require(count == 1 || replaceAll) { "'old' text occurs $count times in $path; set replaceAll=true or give more context" }
        val replacement = if (p["regex"] == "true") new else Regex.escapeReplacement(new)
        val edited = if (replaceAll) regex.replace(text, replacement) else regex.replaceFirst(text, replacement)
        Files.writeString(path, edited)
        // replacements is the match count when all were replaced, otherwise 1.
        return mapOf(
            "path" to JsonPrimitive(path.toString()),
            "replacements" to JsonPrimitive(if (replaceAll) count else 1),
        )
    }

    private fun shell(p: Map<String, String>, sk: SwissKnifeContext): Map<String, JsonElement> {
        val command = required(p, "command")
        // A bare "cd <dir>" moves the context's working directory (kept for later commands).
        Regex("""^\s*cd\s+(\S+)\s*$""").find(command)?.let { m ->
            val dir = sk.resolvePath(m.groupValues[1].removeSurrounding("\"").removeSurrounding("'"))
            require(Files.isDirectory(dir)) { "Not a directory: $dir" }
            sk.workingDir = dir
            sk.lastExitCode = 0
            return mapOf("stdout" to JsonPrimitive(""), "exitCode" to JsonPrimitive(0), "workingDir" to JsonPrimitive(dir.toString()))
        }
        // Runs through the platform shell with -c in the context's working directory, with stderr
        // merged into stdout.
        val pb = ProcessBuilder(PlatformUtil.shellExecutable, "-c", command)
            .directory(sk.workingDir.toFile())
            .redirectErrorStream(true)
        // Context variables are added over the inherited environment, replacing entries with the
        // same name.
        pb.environment().putAll(sk.env)
        val process = pb.start()
        val out = StringBuilder()
        // A daemon thread drains output while waitFor blocks, so a chatty process cannot stall on
        // a full pipe. Lines stop being kept once the buffer reaches MAX_OUTPUT_CHARS.
        val reader = Thread { process.inputStream.bufferedReader().forEachLine { if (out.length < MAX_OUTPUT_CHARS) out.append(it).append('\n') } }
            .apply { isDaemon = true; start() }
        val timeoutMs = p["timeoutMs"]?.toLongOrNull() ?: 60_000L
        // The default timeout is 60 s. When it runs out the process is killed, exitCode becomes -1
        // and timedOut is true.
        val finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        if (!finished) process.destroyForcibly()
        // Waits at most 2 s for the reader, and returns whatever output was captured by then.
        reader.join(2_000)
        val exitCode = if (finished) process.exitValue() else -1
        sk.lastExitCode = exitCode
        val stdout = out.toString()
        return buildMap {
            put("stdout", JsonPrimitive(stdout))
            put("exitCode", JsonPrimitive(exitCode))
            put("timedOut", JsonPrimitive(!finished))
            put("workingDir", JsonPrimitive(sk.workingDirStr()))
            // structured is added only when OutputStructurer yields a value.
            OutputStructurer.structure(stdout)?.let { put("structured", it) }
        }
    }
}
