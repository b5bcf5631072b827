/*
 * Runs a caller's shell command for one session and answers with its output. The request body is
 * checked, then the caller's session ownership, then the user's sandbox, before a working
 * directory and environment are chosen and bash is started. runProcessResult reads both output
 * streams at the same time while it waits for the exit, inside withTimeoutOrNull. If the timeout
 * ends that wait first, the route kills the process forcibly. Early failures answer 400, 403 or
 * 404; otherwise the response carries stdout, stderr, exit code, a timed-out flag and the elapsed
 * milliseconds.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.util.LocalFileTools
import io.soltemex.util.PlatformUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.nio.file.Files
import java.nio.file.Path
import kotlin.reflect.typeOf

internal object ExecCommandRoute {
    /**
     * Execute a shell command in the session's user sandbox.
     */
    suspend fun runWith(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) { val call = pipelineContext.context
        val principal = call.principal<UserPrincipal>()!!
        val sessionId = call.parameters["id"]!!
        // A missing body raises the same exception type Ktor uses for a body it cannot convert, so
        // both cases take one error path.
        val request = call.receiveNullable<ExecRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<ExecRequest>())

        // This check comes before the ownership check, so a blank command gets 400 even from a
        // caller who does not own the session.
        if (request.command.isBlank()) {
            call.respond(
                HttpStatusCode.BadRequest,
                ApiResponse.failure<Unit>(ApiError("MISSING_COMMAND", "Command is required"))
            )
            return
        }

        // Session isolation
        if (!ServiceRegistry.instance.sessionOwners().isOwner(principal.userId, sessionId)) {
            call.respond(
                HttpStatusCode.Forbidden,
                ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Not session owner"))
            )
            return
        }

        // User sandbox must exist
        val sandbox = SandboxRoutes.findOrCreateUserHome(principal.userId, sessionId)
        if (sandbox == null) {
            call.respond(
                HttpStatusCode.NotFound,
                ApiResponse.failure<Unit>(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session"))
            )
            return
        }

        // ═════════════════════════════════════════════════════════════════
        // CWD RESOLUTION — platform-dependent
        //
        // Server: paths resolved under sandbox root.
        // Desktop: home directory as default cwd.
        // ═════════════════════════════════════════════════════════════════
        val isDesktop = PlatformUtil.isDesktop()

        // On desktop a relative path that resolveSessionPath cannot resolve falls back to the
        // user's home. On server a null result is rejected below.
        val cwd: Path? = if (isDesktop) {
            // Desktop: absolute paths are used as given
            val normalized = request.workingDir.replace("\\", "/")
            // For example, "C:\\work" becomes "C:/work" and matches, so it is taken as absolute
            // like "/work".
            val isWindowsAbsolute = normalized.matches(Regex("^[A-Za-z]:/.*"))
            val resolved = if (normalized.startsWith("/") || isWindowsAbsolute) {
                Path.of(normalized).toAbsolutePath().normalize()
            } else {
                // Relative path: try under sandbox root first, fallback to home dir
                SandboxRoutes.resolveSessionPath(sandbox, sessionId, request.workingDir)
            }
            resolved ?: Path.of(System.getProperty("user.home"))
        } else {
            // Server: all paths resolved under sandbox
            SandboxRoutes.resolveSessionPath(sandbox, sessionId, request.workingDir)
        }

        // A resolved path that exists but is not a directory is also reported as PATH_ESCAPE.
        if (cwd == null || !Files.isDirectory(cwd)) {
            call.respond(
                HttpStatusCode.Forbidden,
                ApiResponse.failure<Unit>(ApiError("PATH_ESCAPE", "Working directory outside sandbox"))
            )
            return
        }

        // The requested seconds are clamped to 1–30: a timeout of 0 gives 1000 ms, and 120 gives
        // 30000 ms.
        val timeoutMs = request.timeout.coerceIn(1, 30) * 1000L
        // The start time is taken before the Python version probe, so durationMs includes that
        // probe as well as the command.
        val startTime = System.currentTimeMillis()
        var timedOut = false

        // Resolve HOME: desktop uses real home dir, server uses sandbox root
        val home = System.getProperty("user.home") ?: System.getenv("HOME") ?: "/tmp"
        val effectiveHome = if (isDesktop) home else sandbox.path.toString()

        // Python user site-packages path
        val pythonMajor = try {
            // This asks Python to print "major.minor", for example "3.11". Any exception falls
            // back to "3".
            val pb = ProcessBuilder(PlatformUtil.pythonCommand, "-c",
                "import sys; print(f'{sys.version_info.major}.{sys.version_info.minor}')"
            )
            val proc = pb.start()
            proc.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
        } catch (e: Exception) { "3" }
        // For example, with a home of /srv/sb and Python 3.11, this gives
        // /srv/sb/.local/lib/python3.11/site-packages.
        val pythonSitePackages = "$effectiveHome/.local/lib/python$pythonMajor/site-packages"

        val pb = ProcessBuilder(PlatformUtil.bashExecutable, "-c", request.command)
            .directory(cwd.toFile())
            .redirectErrorStream(false)
        pb.environment()["HOME"] = effectiveHome
        // These entries are applied after HOME with their "env:" prefix removed, so "env:HOME"
        // would replace the value set above.
        pb.environment().putAll(LocalFileTools.commandEnv(sessionId, principal.userId).mapKeys { it.key.removePrefix("env:") })

        // Prepend user site-packages to PYTHONPATH
        val existingPyPath = pb.environment()["PYTHONPATH"] ?: ""
        // Site-packages goes in front with a colon separator, so its modules are found before
        // those on inherited PYTHONPATH entries.
        pb.environment()["PYTHONPATH"] = if (existingPyPath.isNotEmpty()) {
            "$pythonSitePackages:$existingPyPath"
        } else {
            pythonSitePackages
        }

        val process = pb.start()
        // No input: a command reading its standard input (the job script's heredoc check) sees its end.
        process.outputStream.close()

        val result = withTimeoutOrNull(timeoutMs) {
            // Each stream keeps at most 512 KiB.
            runProcessResult(process, 512 * 1024)
        }

        val durationMs = System.currentTimeMillis() - startTime

        // On timeout, any output read so far is thrown away and the exit code is reported as -1.
        val (stdout, stderr, exitCode) = if (result == null) {
            timedOut = true
            // Killing the process closes its pipes, so the reader futures reach end of stream and
            // finish.
            process.destroyForcibly()
            Triple("", "Process killed after ${timeoutMs / 1000}s timeout", -1)
        } else {
            result
        }

        call.respond(ApiResponse.success(
            ExecResponse(
                stdout = stdout,
                stderr = stderr,
                exitCode = exitCode,
                timedOut = timedOut,
                durationMs = durationMs,
            )
        ))
    }
}

/**
 * Reads [process]'s stdout and stderr side by side (each up to [maxBytes], the rest discarded) and
 * waits for it to exit: (stdout, stderr, exit code). The wait is cancellable (the caller's timeout);
 * the readers end when the process is destroyed.
 */
private suspend fun runProcessResult(process: Process, maxBytes: Int): Triple<String, String, Int> {
    // The stream is read to its end even after the cap is reached, so a chatty child never blocks
    // on a full pipe. For example, with 524000 bytes already kept, a chunk of 8192 adds only 288.
    fun InputStream.readCapped(): String {
        val buf = java.io.ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val n = read(chunk)
            if (n < 0) break
            if (buf.size() < maxBytes) buf.write(chunk, 0, minOf(n, maxBytes - buf.size()))
        }
        // A cut at the cap can split a multi-byte character, and that character then decodes as a
        // replacement character.
        return buf.toString(Charsets.UTF_8)
    }
    val io = Dispatchers.IO.asExecutor()
    // Each stream gets its own IO thread, so a full stderr pipe cannot stall a stdout read.
    val out = CompletableFuture.supplyAsync({ process.inputStream.use { it.readCapped() } }, io)
    val err = CompletableFuture.supplyAsync({ process.errorStream.use { it.readCapped() } }, io)
    // This waits for the exit without blocking a thread, so the caller's timeout can cancel it.
    val code = process.onExit().await().exitValue()
    return Triple(out.await(), err.await(), code)
}
