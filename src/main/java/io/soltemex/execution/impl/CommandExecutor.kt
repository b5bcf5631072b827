/*
 * Runs a command step as a child shell process and turns its exit code and combined output into an
 * ExecutionResult. execute checks the step type and times the run. executeCommand builds the shell
 * line, on Windows rewriting python3, pip and PowerShell fragments and wrapping the command in a
 * bash script with an environment prelude. It then sets the working directory and environment,
 * starts the process and reads its output on a pooled thread. The wait ends in one of three ways:
 * the process completes, it times out and its tree is killed, or, when _promoteAfterMs is set, the
 * live process is handed to JobManager through promoteToJob, which re-points the shared output
 * sink.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionError
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.PathResolver
import io.soltemex.execution.StepOutput
import io.soltemex.jobs.JobKindEnum
import io.soltemex.jobs.JobManager
import io.soltemex.jobs.JobRecordData
import io.soltemex.util.ChildEnv
import io.soltemex.util.ProcessTree
import io.soltemex.util.PythonPackageRegistry
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The only mutable field is the cached shell path. Each run keeps its process, capture future,
 * sink reference and earlyTail buffer in locals, so runs do not share output state.
 */
class CommandExecutor : Executor {

    /**
     * Prepended to every encoded PowerShell command, and split on ';' into separate lines at the
     * top of each generated .ps1 file. It silences progress records and turns non-terminating
     * errors into terminating ones.
     */
    private val PS_PREAMBLE = "\$ProgressPreference='SilentlyContinue';\$ErrorActionPreference='Stop';"

    /**
     * execute maps Success to ExecutionResult.Success and records its output in the context. Error
     * maps to ExecutionResult.Failure, with partialOutput passed through and null when nothing was
     * captured, for example on a bad working directory or a failed start.
     */
    private sealed class CommandResult {
        data class Success(val output: StepOutput) : CommandResult()
        data class Error(val error: ExecutionError, val partialOutput: StepOutput? = null) : CommandResult()
    }

    companion object {
        /**
         * Limit in characters on stdout kept in memory by readProcessOutput and by the earlyTail
         * fallback; 1,048,576 equals 1024 × 1024.
         */
        const val MAX_OUTPUT_LENGTH = 1_048_576

        /**
         * Daemon threads that write stdin and read output, so a blocked pipe never stalls the
         * waiting thread and never keeps the JVM alive at exit. A cached pool adds threads as
         * concurrent commands need them.
         */
        private val CAPTURE_POOL: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "soltemex-cmd-capture").also { it.isDaemon = true }
        }

        /**
         * Matches pip install, pip3 install, pip.exe install and python or python3 -m pip install.
         * It is tested against the rewritten command after a zero exit to decide whether to
         * refresh the package registry.
         */
        private val PIP_INSTALL_PATTERN = Regex("pip3?(?:\\.exe)?\\s+install|python3?\\s+-m\\s+pip\\s+install")

        val INSTANCE = CommandExecutor()
    }

    /**
     * A non-command step is rejected as a contract violation before timing starts. Meta always
     * records the raw step.command, not the rewritten shell line. Only a successful run's output
     * is added to the context; a failure carries its partial output only inside the returned
     * result.
     */
    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        if (step !is ExecutionStep.CommandStep) {
            return ExecutionResult.contractViolation(
                stepId = step.stepId,
                code = "INVALID_STEP_TYPE",
                message = "CommandExecutor can only handle CommandStep, got: ${step::class.simpleName}"
            )
        }

        val startedAt = Instant.now()

        return try {
            when (val result = executeCommand(step, context)) {
                is CommandResult.Success -> {
                    val completedAt = Instant.now()
                    val meta = ExecutionMeta.of(step.stepId, startedAt, completedAt, listOf(step.command))
                    context.addStepOutput(step.stepId, result.output)
                    ExecutionResult.Success(result.output, meta)
                }
                is CommandResult.Error -> {
                    val completedAt = Instant.now()
                    val meta = ExecutionMeta.of(step.stepId, startedAt, completedAt, listOf(step.command))
                    ExecutionResult.Failure(result.error, result.partialOutput, meta)
                }
            }
        } catch (e: IOException) {
            val error = ExecutionError(
                category = ErrorCategory.IO_ERROR,
                code = "COMMAND_IO_ERROR",
                message = "IO error executing command: ${e.message}"
            )
            val completedAt = Instant.now()
            ExecutionResult.Failure(error, null, ExecutionMeta.of(step.stepId, startedAt, completedAt, listOf(step.command)))
        } catch (e: Exception) {
            // Any other exception, including one thrown while handing a process to JobManager,
            // becomes an unknown error with no partial output.
            val error = ExecutionError.unknown("Unexpected error: ${e.message}")
            val completedAt = Instant.now()
            ExecutionResult.Failure(error, null, ExecutionMeta.of(step.stepId, startedAt, completedAt, listOf(step.command)))
        }
    }

    /**
     * Reads the merged output in 8192-char chunks until end of stream. Every chunk goes to onChunk
     * in full, but only the first maxLength chars are kept. For example, with maxLength 10 and two
     * 8-char chunks, the second append takes only 2 chars. Reading continues past the limit so the
     * child is not left writing into a full pipe. A read failure returns an empty string and drops
     * the text already kept.
     */
    private fun readProcessOutput(process: Process, maxLength: Int, onChunk: ((String) -> Unit)? = null): String {
        return try {
            process.inputStream.bufferedReader().use { reader ->
                val sb = StringBuilder()
                val buffer = CharArray(8192)
                var n: Int
                while (reader.read(buffer).also { n = it } != -1) {
                    onChunk?.invoke(String(buffer, 0, n))
                    if (sb.length < maxLength) {
                        sb.append(buffer, 0, minOf(n, maxLength - sb.length))
                    }
                }
                sb.toString()
            }
        } catch (e: Exception) { "" }
    }

    /**
     * Result of the capture thread. stdout is the in-memory text, or the streamer's summary when
     * the output stays on disk. filePath is set only in that on-disk case. totalBytes is the
     * streamed byte count in file mode but the kept char count in memory mode. truncated means a
     * size limit was hit.
     */
    internal data class CapturedOutput(
        val stdout: String,
        val filePath: String?,
        val totalBytes: Long,
        val truncated: Boolean
    )

    /**
     * Returns Error for a bad working directory, a failed start, a timeout or a non-zero exit, and
     * Success otherwise, including the synthetic success of a promotion. Args are joined with
     * single spaces and no quoting, so each arg is shell text as it stands: command echo with args
     * "a b" and "c" becomes echo a b c.
     */
    private fun executeCommand(step: ExecutionStep.CommandStep, context: ExecutionContext): CommandResult {
        val originalCommand = if (step.args.isEmpty()) {
            step.command
        } else {
            "${step.command} ${step.args.joinToString(" ")}"
        }

        // Convert PowerShell -Command "..." to -EncodedCommand (Base64 UTF-16LE).
        // The command string passes through bash -c, which interprets $( ) ` \" etc,
        // corrupting PowerShell scripts. Base64 in bash DQ contains no special chars.
        val isWindows = System.getProperty("os.name").lowercase().contains("windows")
        /**
         * The pip rule appends --no-cache-dir only when that flag does not already follow on the
         * same line. For example, 'python3 -m pip install x' becomes 'python -m pip install
         * --no-cache-dir x'. python3 is renamed only as a separate word, so 'mypython3' or
         * 'python3.11' stay as they are.
         */
        val fullCommand = if (isWindows) {
            // MSYS2 bash has no 'python3' alias — map to 'python' so both names work.
            // pip installs additionally get --no-cache-dir.
            val py3Patched = originalCommand
                .replace(Regex("(^|\\s)python3(\\.exe)?(\\s|$)"), "\$1python\$2\$3")
                .replace(Regex("(pip3?(?:\\.exe)?\\s+install)(?!.*--no-cache-dir)"), "\$1 --no-cache-dir")
            // rewritePowerShell must run first: the encoder's double-quote pattern also spans
            // newlines, so it would otherwise encode multi-line bodies too. rewritePowerShell also
            // turns backslashes in existing -File .ps1 paths into forward slashes.
            convertPsToEncodedCommand(rewritePowerShell(py3Patched))
        } else originalCommand

        /**
         * Resolved once and cached; on non-Windows systems it is always /bin/sh.
         */
        val shellExe = resolveShellExecutable(isWindows)

        // On Windows the command runs from a temp bash script: environment prelude + command.
        val tempScriptFile: File? = if (isWindows) {
            // The prelude moves whichever of /mingw64/bin, /usr/bin and /bin exist to the front of
            // PATH, keeping other entries in order. It then appends Machine and User PATH entries
            // from PowerShell, converted by cygpath, that exist and are not already present. Its
            // pip wrapper tries an install three times with 3 s pauses, then makes a fourth
            // attempt whose status it returns. The Rscript wrapper copies stdin into a temp .R
            // file when called with /dev/stdin.
            val scriptFile = File.createTempFile("soltemex_cmd_", ".sh")

            // _np: PATH without known MSYS2 dirs. Bash re-prepends MSYS2 paths.
            // SOLTEMEX_DESKTOP/DOCUMENTS: read via PowerShell [GetFolderPath]; SOLTEMEX_DOWNLOADS defaults to $HOME/Downloads.
            // R/GNU Octave: detected at runtime, added to PATH. pip install is retried.
            // R_LIBS_USER: writable library path for R package installs.
            // cp/mv refuse to overwrite an existing target.
            val bashScriptPrefix = """_np=""
IFS=: read -ra _parts <<< "${'$'}PATH"
for _x in "${'$'}{_parts[@]}"; do
  case "${'$'}_x" in /mingw64/bin|/usr/bin|/bin|"") ;; *) _np="${'$'}_np:${'$'}_x" ;; esac
done
_pre=""
for _msys in /mingw64/bin /usr/bin /bin; do [ -d "${'$'}_msys" ] && _pre="${'$'}_pre:${'$'}_msys"; done
_all="${'$'}_pre${'$'}_np"
export PATH="${'$'}{_all#:}"
_PS="${'$'}(powershell.exe -NoProfile -Command '[Environment]::GetEnvironmentVariable("Path","Machine")+";"+[Environment]::GetEnvironmentVariable("Path","User"); [Environment]::GetFolderPath("Desktop"); [Environment]::GetFolderPath("MyDocuments")' 2>/dev/null)"
_PS="${'$'}{_PS//${'$'}'\r'/}"
_W="${'$'}(echo "${'$'}_PS" | head -1)"
_desk="${'$'}(echo "${'$'}_PS" | sed -n '2p')"
_docs="${'$'}(echo "${'$'}_PS" | sed -n '3p')"
[ -n "${'$'}_desk" ] && export SOLTEMEX_DESKTOP="${'$'}(cygpath "${'$'}_desk" 2>/dev/null || echo "${'$'}_desk")"
[ -n "${'$'}_docs" ] && export SOLTEMEX_DOCUMENTS="${'$'}(cygpath "${'$'}_docs" 2>/dev/null || echo "${'$'}_docs")"
[ -z "${'$'}SOLTEMEX_DOWNLOADS" ] && export SOLTEMEX_DOWNLOADS="${'$'}HOME/Downloads"
if [ -n "${'$'}_W" ]; then
  _U="${'$'}(cygpath -p "${'$'}_W" 2>/dev/null)"
  IFS=: read -ra _arr <<< "${'$'}_U"
  _new=""
  for _p in "${'$'}{_arr[@]}"; do
    case ":${'$'}PATH:" in *":${'$'}_p:"*) ;; *) [ -d "${'$'}_p" ] && _new="${'$'}_new:${'$'}_p" ;; esac
  done
  [ -n "${'$'}_new" ] && export PATH="${'$'}PATH${'$'}_new"
fi
for _d in "/c/Program Files/R"/R-*/bin/x64 "/c/Program Files/R"/R-*/bin "/mnt/c/Program Files/R"/R-*/bin/x64 "/mnt/c/Program Files/R"/R-*/bin; do
  [ -d "${'$'}_d" ] && case ":${'$'}PATH:" in *":${'$'}_d:"*) ;; *) export PATH="${'$'}_d:${'$'}PATH" ;; esac
done
for _d in "/c/Users/"*/AppData/Local/Programs/"GNU Octave"/Octave-*/mingw64/bin "/c/Program Files/GNU Octave"/Octave-*/mingw64/bin "/mnt/c/Users/"*/AppData/Local/Programs/"GNU Octave"/Octave-*/mingw64/bin "/mnt/c/Program Files/GNU Octave"/Octave-*/mingw64/bin; do
  [ -d "${'$'}_d" ] && case ":${'$'}PATH:" in *":${'$'}_d:"*) ;; *) export PATH="${'$'}_d:${'$'}PATH" ;; esac
done
octave() {
  if command -v octave-gui.exe &>/dev/null; then
    command octave-gui.exe --no-gui "${'$'}@"
  else
    command octave-cli --no-gui "${'$'}@"
  fi
}
export -f octave
Rscript() {
  if [ "${'$'}1" = "/dev/stdin" ]; then
    shift; _rtmp=${'$'}(mktemp /tmp/_r_XXXXXX.R); cat > "${'$'}_rtmp"
    command Rscript "${'$'}_rtmp" "${'$'}@"; _rc=${'$'}?; rm -f "${'$'}_rtmp"; return ${'$'}_rc
  else
    command Rscript "${'$'}@"
  fi
}
export -f Rscript
pip() {
  if [ "${'$'}1" = "install" ]; then
    local _try=1
    while [ ${'$'}_try -le 3 ]; do
      command pip "${'$'}@" && return 0
      echo "[soltemex] pip install failed (attempt ${'$'}_try/3), retrying in 3s..."
      sleep 3
      _try=${'$'}((_try + 1))
    done
    command pip "${'$'}@"
  else
    command pip "${'$'}@"
  fi
}
export -f pip
_rlib="${'$'}HOME/R/library"
[ -d "${'$'}_rlib" ] || mkdir -p "${'$'}_rlib" 2>/dev/null
export R_LIBS_USER="${'$'}_rlib"
alias magik=magick
alias imagemagik=magick
alias ffprobe='command ffprobe'
cp() {
  local _t="${'$'}{@: -1}"
  if [ -f "${'$'}_t" ] || { [ -d "${'$'}_t" ] && [ ${'$'}# -ge 2 ] && _s="${'$'}{@:(-2):1}" && [ -f "${'$'}_t/${'$'}(basename "${'$'}_s")" ]; }; then
    echo "⚠ OVERWRITE GUARD: Target '${'$'}_t' (or file inside it) already exists. Ask the user: overwrite? Do NOT create .bak backup files."
    return 77
  fi
  command cp "${'$'}@"
  local _rc=${'$'}?
  [ ${'$'}_rc -eq 0 ] && echo "✓ copied: ${'$'}{@:1:${'$'}((${'$'}#-1))} → ${'$'}_t"
  return ${'$'}_rc
}
export -f cp
mv() {
  local _t="${'$'}{@: -1}"
  if [ -f "${'$'}_t" ] || { [ -d "${'$'}_t" ] && [ ${'$'}# -ge 2 ] && _s="${'$'}{@:(-2):1}" && [ -f "${'$'}_t/${'$'}(basename "${'$'}_s")" ]; }; then
    echo "⚠ OVERWRITE GUARD: Target '${'$'}_t' (or file inside it) already exists. Ask the user: overwrite? Do NOT create .bak backup files."
    return 77
  fi
  command mv "${'$'}@"
  local _rc=${'$'}?
  [ ${'$'}_rc -eq 0 ] && echo "✓ moved: ${'$'}{@:1:${'$'}((${'$'}#-1))} → ${'$'}_t"
  return ${'$'}_rc
}
export -f mv
""".trim() + "\n"

            // Rscript /dev/stdin heredoc → temp .R file (Windows Rscript cannot read /dev/stdin).
            val heredocRPattern = Regex("Rscript\\s+/dev/stdin\\s+<<\\s*'?REOF'?\\s*\\n([\\s\\S]*?)\\nREOF")
            // Only the first heredoc whose terminator is REOF is handled. Its body, group 1, runs
            // up to the first following line that starts with REOF; the match is taken from the
            // command after the PowerShell rewrites.
            val rMatch = heredocRPattern.find(fullCommand)
            val commandWithR = if (rMatch != null) {
                val script = rMatch.groupValues[1]
                val tmp = File.createTempFile("soltemex_r_", ".R")
                tmp.writeText(script, Charsets.UTF_8)
                tmp.deleteOnExit()
                // Backslashes become forward slashes, which both bash and R on Windows read as
                // path separators.
                val tmpPath = tmp.absolutePath.replace("\\", "/")
                println("[CommandExecutor] Windows Rscript /dev/stdin → tmpfile: $tmpPath (${script.length} bytes)")
                // The whole 'Rscript /dev/stdin <<REOF … REOF' span is replaced, so the heredoc
                // body is no longer passed to bash at all.
                fullCommand.replaceRange(rMatch.range, "Rscript '$tmpPath'").toString()
            } else fullCommand

            // MSYS drive prefixes (/c/...) after a separator → Windows drive form (c:/...).
            val cmdFinal = Regex("(?<=[ '\"\\t(=,])(/([a-zA-Z])/)(?=[\\w.])").replace(commandWithR) { m ->
                "${m.groupValues[2]}:/"
            }
            // The drive rewrite turns cd '/c/work' into cd 'c:/work' but leaves /usr/bin alone,
            // because only a single letter between slashes matches. The prelude comes before the
            // command, so the command already runs with the rebuilt PATH and the exported
            // wrappers. cp and mv return 77 without acting when the target file, or a same-named
            // file inside a target directory, already exists.
            scriptFile.writeBytes((bashScriptPrefix + cmdFinal).toByteArray(Charsets.UTF_8))
            // The file is deleted explicitly after a normal run, after a timeout, or when a
            // promoted job exits; deleteOnExit covers the remaining paths.
            scriptFile.deleteOnExit()
            scriptFile
        } else null

        /**
         * On Windows the script path is bash's only argument. Elsewhere the command goes to sh -c,
         * prefixed with ProcessTree.setsid when that value is non-null; listOfNotNull drops it
         * otherwise.
         */
        val baseCmd = if (tempScriptFile != null) {
            listOf(shellExe, tempScriptFile.absolutePath)
        } else {
            listOfNotNull(ProcessTree.setsid, shellExe, "-c", fullCommand)
        }

        /**
         * Arguments are logged cut to 150 chars and the command head to 200, with newlines shown
         * as \n; env values appear only as lengths.
         */
        println("[CommandExecutor#${step.stepId.take(8)}] ENTER stepId=${step.stepId}")
        println("[CommandExecutor#${step.stepId.take(8)}] command='${step.command}' args.size=${step.args.size}")
        if (step.args.isNotEmpty()) {
            step.args.forEachIndexed { i, arg ->
                println("[CommandExecutor#${step.stepId.take(8)}]   args[$i] (${arg.length}c): ${arg.take(150).replace("\n", "\\n")}")
            }
        }
        println("[CommandExecutor#${step.stepId.take(8)}] fullCommand (${fullCommand.length}c, head 200): ${fullCommand.take(200).replace("\n", "\\n")}")
        println("[CommandExecutor#${step.stepId.take(8)}] timeoutMs=${step.timeoutMs} stdinLen=${step.stdin?.length ?: 0}")
        println("[CommandExecutor#${step.stepId.take(8)}] cwd(step)=${step.workingDir ?: "(default — server cwd)"}")
        println("[CommandExecutor#${step.stepId.take(8)}] HOME=${System.getenv("HOME")} USER=${System.getProperty("user.name")} java.io.tmpdir=${System.getProperty("java.io.tmpdir")}")
        if (step.env.isNotEmpty()) {
            println("[CommandExecutor#${step.stepId.take(8)}] step.env (${step.env.size}):")
            // Values may hold secrets — log only their length.
            step.env.forEach { (key, value) ->
                println("[CommandExecutor#${step.stepId.take(8)}]   $key=(${value.length}c)")
            }
        } else println("[CommandExecutor#${step.stepId.take(8)}] step.env: (empty)")
        /**
         * Unlike the head logged above, this line prints the whole rewritten command; the next
         * line lists env keys without values.
         */
        println("[CommandExecutor] Executing: $fullCommand")
        if (step.env.isNotEmpty()) println("[CommandExecutor] ENV: ${step.env.keys.joinToString(", ")}")

        val processBuilder = ProcessBuilder(baseCmd)

        /**
         * A null or blank workingDir leaves the child in the server's cwd. Otherwise the path goes
         * through PathResolver.resolve and missing directories are created. A path that exists as
         * a file, or that mkdirs could not create, returns INVALID_WORKING_DIR before any process
         * starts.
         */
        step.workingDir?.let { workDir ->
            if (workDir.isNotBlank()) {
                val dir = File(PathResolver.resolve(workDir))
                if (!dir.exists()) {
                    dir.mkdirs()
                    println("[CommandExecutor#${step.stepId.take(8)}] workDir auto-created: ${dir.absolutePath}")
                }
                if (dir.isDirectory) processBuilder.directory(dir)
                else return CommandResult.Error(ExecutionError(category = ErrorCategory.CONTRACT_VIOLATION, code = "INVALID_WORKING_DIR", message = "Working directory is not a directory: $workDir"))
            }
        }

        // Scrub server env before applying step.env — see ChildEnv.
        ChildEnv.scrub(processBuilder.environment())
        /**
         * step.env is applied after the scrub, so caller values survive it. The two Python
         * encoding variables are set afterwards, so they override any caller value for those keys.
         */
        if (step.env.isNotEmpty()) processBuilder.environment().putAll(step.env)
        // Windows conhost/cp949 can't encode many Unicode chars — terminal print() crashes on
        // emojis/arrows etc. PYTHONUTF8=1 (PEP 540) makes Python use UTF-8 for ALL I/O regardless of
        // console codepage.
        processBuilder.environment()["PYTHONUTF8"] = "1"
        processBuilder.environment()["PYTHONIOENCODING"] = "utf-8"
        // Point matplotlib at the soltemex-managed rc unless the caller set one.
        if (processBuilder.environment()["MATPLOTLIBRC"] == null) {
            // The rc path is applied only when neither step.env nor the scrubbed server
            // environment supplied MATPLOTLIBRC. A null return from a write failure leaves it
            // unset.
            matplotlibRc()?.let { processBuilder.environment()["MATPLOTLIBRC"] = it }
        }

        /**
         * Each reg query value is taken from the first output line containing REG_, as the text
         * after REG_EXPAND_SZ or REG_SZ. For example, a line with Path, REG_SZ and C:\a;C:\b
         * yields C:\a;C:\b, and a missing value yields an empty string.
         */
        if (isWindows) {
            // Direct registry lookup — the JVM's own environment holds a stale PATH.
            // The registry Machine/User PATH is prepended to the child's PATH.
            try {
                val machineProc = ProcessBuilder("reg", "query", "HKLM\\System\\CurrentControlSet\\Control\\Session Manager\\Environment", "/v", "Path")
                    .redirectErrorStream(true).start()
                val userProc = ProcessBuilder("reg", "query", "HKCU\\Environment", "/v", "Path")
                    .redirectErrorStream(true).start()
                // readText blocks until reg closes its output, so the 3 s waits below only bound
                // the exit after the output has been read.
                val machinePath = machineProc.inputStream.bufferedReader().readText()
                    .lines().firstOrNull { "REG_" in it }
                    ?.substringAfter("REG_EXPAND_SZ")?.substringAfter("REG_SZ")?.trim() ?: ""
                val userPath = userProc.inputStream.bufferedReader().readText()
                    .lines().firstOrNull { "REG_" in it }
                    ?.substringAfter("REG_EXPAND_SZ")?.substringAfter("REG_SZ")?.trim() ?: ""
                machineProc.waitFor(3, TimeUnit.SECONDS)
                userProc.waitFor(3, TimeUnit.SECONDS)
                // Only when the Machine PATH was found, and only if it differs from the current PATH
                if (machinePath.isNotBlank()) {
                    val freshPath = listOf(machinePath, userPath).filter { it.isNotBlank() }.joinToString(";")
                    val currentPath = processBuilder.environment()["PATH"] ?: ""
                    if (freshPath != currentPath) {
                        processBuilder.environment()["PATH"] = "$freshPath;$currentPath"
                        println("[CommandExecutor#${step.stepId.take(8)}] Windows PATH refreshed (+${freshPath.length}c)")
                    }
                }
            } catch (e: Exception) {
                // A failure only logs, and the child keeps the PATH it already has.
                println("[CommandExecutor#${step.stepId.take(8)}] Windows PATH refresh failed: ${e.message}")
            }
        }

        /**
         * One merged stream carries everything, so the capture, the partial output and the failure
         * message's last 500 chars include stderr text.
         */
        processBuilder.redirectErrorStream(true) // stderr → stdout

        /**
         * directory() is null when no working dir was set, and the child then starts in the JVM's
         * user.dir.
         */
        val effectiveWd = processBuilder.directory()?.absolutePath ?: System.getProperty("user.dir")
        println("[CommandExecutor#${step.stepId.take(8)}] processBuilder.cwd=$effectiveWd")

        /**
         * Used only in the timeout log and message; the wait itself uses step.timeoutMs or the
         * promotion delay.
         */
        val effectiveTimeout = step.timeoutMs
        val startedAtMs = System.currentTimeMillis()
        /**
         * Start failures map to three codes. A message containing 'Argument list too long' gives
         * ARG_LIST_TOO_LONG. A shell path with no file on disk gives SHELL_NOT_FOUND, except the
         * bare name bash. Anything else gives COMMAND_NOT_FOUND. The code and message blocks test
         * the same conditions in the same order, so they must change together.
         */
        val process = try {
            processBuilder.start()
        } catch (e: IOException) {
            println("[CommandExecutor#${step.stepId.take(8)}] ✗ start failed: ${e::class.simpleName}: ${e.message}")
            println("[CommandExecutor#${step.stepId.take(8)}]   shellExe=$shellExe exists=${File(shellExe).exists()}")
            val errCode = when {
                e.message?.contains("Argument list too long") == true -> "ARG_LIST_TOO_LONG"
                !File(shellExe).exists() && shellExe != "bash" -> "SHELL_NOT_FOUND"
                else -> "COMMAND_NOT_FOUND"
            }
            val errMsg = when {
                e.message?.contains("Argument list too long") == true ->
                    "Process environment too large (Argument list too long). Reduce env var size."
                !File(shellExe).exists() && shellExe != "bash" ->
                    "Shell not found: $shellExe. Install Git for Windows (https://git-scm.com/download/win) and restart the app."
                else -> "Command not found or cannot be executed: ${step.command}"
            }
            return CommandResult.Error(ExecutionError(category = ErrorCategory.RESOURCE_NOT_FOUND, code = errCode, message = errMsg))
        }
        println("[CommandExecutor#${step.stepId.take(8)}] process started pid=${process.pid()}")
        /**
         * With stdin set, a pool thread writes it and closes the pipe, so a large input cannot
         * block this thread before the child reads; write errors, for example from a child that
         * already exited, are ignored. Without stdin the pipe is closed at once, so a child
         * reading stdin sees end of input instead of waiting.
         */
        step.stdin?.let { input ->
            CAPTURE_POOL.execute {
                try { process.outputStream.bufferedWriter().use { it.write(input) } } catch (_: IOException) {}
            }
        } ?: process.outputStream.close()

        /**
         * Set only when the caller passes _outputDir; output then streams to <dir>/<stepId>.stdout
         * instead of staying in memory.
         */
        val outputFile = step.params["_outputDir"]?.let { dir ->
            File(dir).mkdirs()
            File(dir, "${step.stepId}.stdout")
        }

        // The live sink can be re-pointed (e.g. at a job after promotion); earlyTail keeps
        // the output seen so far.
        @Suppress("UNCHECKED_CAST")
        val onOutputChunk = context.getResource("onOutputChunk") as ((String) -> Unit)?
        val sinkRef = AtomicReference(onOutputChunk)
        val earlyTail = StringBuilder()
        val chunkSink: (String) -> Unit = { chunk ->
            synchronized(earlyTail) { earlyTail.append(chunk) }
            sinkRef.get()?.invoke(chunk)
        }
        /**
         * Capture runs on the pool so this thread is free to wait on the process. In file mode,
         * output under 100,000 bytes is read back and the file deleted; for example, 250,000 bytes
         * keep the file and return the streamer's summary. Memory mode caps at MAX_OUTPUT_LENGTH
         * and flags truncated when the kept text reaches the cap, so exactly 1,048,576 chars
         * counts as truncated.
         */
        val captureFuture: CompletableFuture<CapturedOutput> = CompletableFuture.supplyAsync({
            if (outputFile != null) {
                val result = OutputStreamer.streamToFile(
                    input = process.inputStream,
                    outputFile = outputFile,
                    onChunk = chunkSink
                )
                if (result.totalBytes < 100_000L) {
                    val stdout = outputFile.readText()
                    outputFile.delete()
                    CapturedOutput(stdout, null, result.totalBytes, result.truncatedByLimit)
                } else {
                    CapturedOutput(
                        stdout = result.summary,
                        filePath = outputFile.absolutePath,
                        totalBytes = result.totalBytes,
                        truncated = result.truncatedByLimit
                    )
                }
            } else {
                val stdout = readProcessOutput(process, MAX_OUTPUT_LENGTH, chunkSink)
                CapturedOutput(stdout, null, stdout.length.toLong(), stdout.length >= MAX_OUTPUT_LENGTH)
            }
        }, CAPTURE_POOL)

        /**
         * A value that is not a number counts as absent. When present, it replaces timeoutMs in
         * the wait, so a process still running at that point is always promoted and the kill
         * branch below is never taken.
         */
        val promoteAfterMs = step.params["_promoteAfterMs"]?.toLongOrNull()
        val completed = process.waitFor(promoteAfterMs ?: step.timeoutMs, TimeUnit.MILLISECONDS)
        val elapsedMs = System.currentTimeMillis() - startedAtMs
        if (!completed && promoteAfterMs != null) {
            return promoteToJob(step, process, captureFuture, sinkRef, earlyTail, startedAtMs, outputFile, tempScriptFile, isWindows)
        }
        /**
         * After the tree is killed, partial output is awaited for at most 1 s; if it is not ready,
         * an empty CapturedOutput is used. The seconds in the message use integer division, so
         * 90,500 ms reads as 90s. exitCode -1 with timedOut=true marks the partial output.
         */
        if (!completed) {
            ProcessTree.kill(process)
            tempScriptFile?.delete()
            val partial = try { captureFuture.get(1, TimeUnit.SECONDS) } catch (_: Exception) { CapturedOutput("", null, 0L, false) }
            println("[CommandExecutor#${step.stepId.take(8)}] ✗ TIMEOUT after ${effectiveTimeout}ms (actual ${elapsedMs}ms), partialOutput=${partial.stdout.length}c")
            println("[CommandExecutor#${step.stepId.take(8)}] partial stdout (head 1000): ${partial.stdout.take(1000).replace("\n","\\n")}")
            if (partial.filePath != null) println("[CommandExecutor#${step.stepId.take(8)}] partial file: ${partial.filePath} (${partial.totalBytes}B)")
            return CommandResult.Error(
                ExecutionError(category = ErrorCategory.TIMEOUT, code = "COMMAND_TIMEOUT",
                    message = "Command was STOPPED after ${effectiveTimeout / 1000}s — it did not finish. " +
                        "Any file it was writing or downloading is INCOMPLETE: do not use it and do not report it as done. " +
                        "⚠ DO NOT retry the same command — it exceeds the ${effectiveTimeout / 1000}s time limit. " +
                        "Inform the user that this operation cannot complete within the time limit. " +
                        "DO NOT split it into smaller commands to work around the timeout."),
                partialOutput = createPartialOutput(step.stepId, if (isWindows) PowerShellOutput.clean(partial.stdout) else partial.stdout, exitCode = -1, timedOut = true, filePath = partial.filePath),
            )
        }

        // Process finished; fall back to the output seen so far if the capture doesn't complete in time.
        val captured = try {
            // The process has exited, so the capture should finish soon. After 5 s the output
            // collected in earlyTail so far is used instead.
            captureFuture.get(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // earlyTail receives chunks in both file and memory modes. The fallback is cut to
            // MAX_OUTPUT_LENGTH chars and flagged truncated when it reaches that length; no file
            // path is reported.
            val fallback = synchronized(earlyTail) { earlyTail.toString() }.take(MAX_OUTPUT_LENGTH)
            CapturedOutput(fallback, null, fallback.length.toLong(), fallback.length >= MAX_OUTPUT_LENGTH)
        }
        /**
         * On Windows, PowerShellOutput.clean runs before the text is logged, returned or quoted in
         * the failure message.
         */
        val stdout = if (isWindows) PowerShellOutput.clean(captured.stdout) else captured.stdout
        /**
         * waitFor returned true on this path, so the process has terminated and exitValue does not
         * throw.
         */
        val exitCode = process.exitValue()

        // Cleanup temp script file
        tempScriptFile?.delete()

        println("[CommandExecutor#${step.stepId.take(8)}] DONE exitCode=$exitCode duration=${elapsedMs}ms stdoutLen=${stdout.length}c totalBytes=${captured.totalBytes}")
        if (captured.filePath != null) println("[CommandExecutor#${step.stepId.take(8)}] fullOutput: ${captured.filePath}")
        /**
         * The log shows at most 50 lines taken from the first 2000 chars.
         */
        if (stdout.isNotEmpty()) {
            println("[CommandExecutor#${step.stepId.take(8)}] stdout (head 2000c):")
            stdout.take(2000).split("\n").forEachIndexed { i, line ->
                if (i < 50) println("[CommandExecutor#${step.stepId.take(8)}]   | $line")
            }
            if (stdout.length > 2000) println("[CommandExecutor#${step.stepId.take(8)}]   ... (+${stdout.length-2000}c truncated)")
        } else println("[CommandExecutor#${step.stepId.take(8)}] stdout: (empty)")
        if (exitCode != 0) println("[CommandExecutor#${step.stepId.take(8)}] ✗ NON-ZERO EXIT: $exitCode")

        /**
         * For example, exit 2 with output 'No such file\n' gives the message 'Command exited with
         * code 2: No such file'. Only the last 500 chars are quoted, while the partial output
         * keeps the full cleaned text.
         */
        if (exitCode != 0) {
            return CommandResult.Error(ExecutionError(category = ErrorCategory.EXTERNAL_SERVICE_ERROR, code = "COMMAND_FAILED", message = "Command exited with code $exitCode${if (stdout.isNotBlank()) ": ${stdout.takeLast(500).trim()}" else ""}"), partialOutput = createPartialOutput(step.stepId, stdout, exitCode, timedOut = false, filePath = captured.filePath))
        }

        /**
         * artifacts carry stdout and, when kept, the full-output file path next to the json form.
         */
        val metaOutput = mutableMapOf("stdout" to stdout)
        if (captured.filePath != null) metaOutput["fullOutputFile"] = captured.filePath

        /**
         * args is recorded as one space-joined string. In file mode, stdout here is the streamer's
         * summary rather than the full output.
         */
        val result = StepOutput(
            stepId = step.stepId,
            json = buildJsonObject {
                put("command", step.command)
                put("args", step.args.joinToString(" "))
                put("exitCode", exitCode)
                put("stdout", stdout)
                put("truncated", captured.truncated)
                if (captured.filePath != null) put("fullOutputFile", captured.filePath)
            },
            stdout = stdout,
            exitCode = exitCode,
            artifacts = metaOutput
        )

        // After a successful pip install, refresh the Python package registry.
        if (exitCode == 0 && PIP_INSTALL_PATTERN.containsMatchIn(fullCommand)) {
            PythonPackageRegistry.refreshAsync()
        }

        return CommandResult.Success(result)
    }

    /**
     * Used for timeouts and non-zero exits. The json marks partial=true and timedOut, and unlike
     * the success output omits command and args and passes no stdout or exitCode fields to
     * StepOutput.
     */
    private fun createPartialOutput(stepId: String, stdout: String, exitCode: Int, timedOut: Boolean, filePath: String? = null): StepOutput {
        val metaOutput = mutableMapOf<String, String>()
        if (filePath != null) metaOutput["fullOutputFile"] = filePath
        return StepOutput(
            stepId = stepId,
            json = buildJsonObject {
                put("exitCode", exitCode)
                put("stdout", stdout)
                put("timedOut", timedOut)
                put("partial", true)
                if (filePath != null) put("fullOutputFile", filePath)
            },
            artifacts = metaOutput
        )
    }

    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean {
        return true
    }

    /**
     * Performs the same check as execute, so a step accepted here never gets INVALID_STEP_TYPE.
     */
    override fun canHandle(step: ExecutionStep): Boolean {
        return step is ExecutionStep.CommandStep
    }

    /**
     * Convert a still-running command into a job.
     *
     * Called when `_promoteAfterMs` elapses with the process still alive. The
     * live [process] is handed to [JobManager] — NOT killed. The capture
     * future is bridged to the job's completion, and the temp script file is
     * deleted once the job is done.
     *
     * The caller's step returns a synthetic Success (exitCode 0) carrying the
     * jobId; the agent sees "backgrounded", not a timeout.
     */
    private fun promoteToJob(
        step: ExecutionStep.CommandStep,
        process: Process,
        captureFuture: CompletableFuture<CapturedOutput>,
        sinkRef: AtomicReference<((String) -> Unit)?>,
        earlyTail: StringBuilder,
        startMs: Long,
        outputFile: File?,
        tempScriptFile: File?,
        isWindows: Boolean
    ): CommandResult {
        // Settings come from underscore-prefixed params. A missing _jobId gets a fresh id, any
        // _jobKind other than exactly SERVICE becomes TASK, and a missing _jobName is derived from
        // the command.
        val p = step.params
        val jobId = p["_jobId"] ?: JobManager.newJobId()
        val jobUser = p["_jobUser"]
        val jobSession = p["_jobSession"]
        val jobKind = if (p["_jobKind"] == "SERVICE") JobKindEnum.SERVICE else JobKindEnum.TASK
        val name = p["_jobName"] ?: jobDisplayName(step.command)

        // startedAt is the command's start, not the promotion time, so the job's age includes the
        // wait before promotion. A non-numeric _jobPort becomes null.
        val record = JobRecordData(
            id = jobId,
            userId = jobUser,
            sessionId = jobSession,
            kind = jobKind,
            name = name,
            command = step.command,
            cwd = step.workingDir,
            startedAt = startMs,
            outputPath = outputFile?.absolutePath,
            resume = p["_jobResume"] != "false",   // default resume-on-restart
            origRequest = p["_jobOrig"],
            port = p["_jobPort"]?.toIntOrNull(),
        )

        // Output captured before promotion seeds the job's output; afterwards the
        // capture sink is re-pointed so every subsequent chunk lands in the job.
        val seed = synchronized(earlyTail) { earlyTail.toString() }
        // The job completes with the final (cleaned on Windows) stdout text.
        val out: (CapturedOutput) -> String = { captured ->
            if (isWindows) PowerShellOutput.clean(captured.stdout) else captured.stdout
        }
        // thenApply leaves the capture running on its pool thread. The job's future completes with
        // the cleaned text when the capture ends, or exceptionally if the capture failed.
        val promoteFuture = captureFuture.thenApply(out)

        JobManager.start(
            job = record,
            process = process,
            future = promoteFuture,
            onExit = { tempScriptFile?.delete() },
        )

        // The seed is appended before the sink is re-pointed, so the job's output starts with what
        // was seen before promotion.
        JobManager.appendOutput(jobId, seed)
        // re-point the live sink at the job (chunks after promotion)
        sinkRef.set { chunk -> JobManager.appendOutput(jobId, chunk) }

        // The step returns the last 1500 chars of the seed, cleaned on Windows first, so the
        // caller sees the most recent lines.
        val seedDisplay = if (isWindows) PowerShellOutput.clean(seed) else seed
        val headSnippet = seedDisplay.takeLast(1500)
        println("[CommandExecutor] ⏳ PROMOTED to job $jobId after ${System.currentTimeMillis() - startMs}ms — ${record.name}")

        // exitCode 0 here only reports that promotion happened; the real exit status belongs to
        // the job.
        return CommandResult.Success(StepOutput(
            stepId = step.stepId,
            json = buildJsonObject {
                put("exitCode", 0)
                put("stdout", headSnippet)
                put("promoted", true)
                put("jobId", jobId)
            },
            stdout = headSnippet, exitCode = 0,
            artifacts = mapOf("jobId" to jobId)
        ))
    }

    private fun jobDisplayName(command: String): String {
        // Multi-line scripts collapse to one line, so the name is a short action + target, e.g.
        // "fetch · Swagger_20250505.pdf". Strip a leading `cd ... &&`, verb =
        // first token, target = basename of any http(s) URL in the command.
        val oneLine = command.lines().joinToString(" ")
        // Only one cd prefix, at the very start, is removed; a later cd stays part of the body.
        val body = oneLine
            .replace(Regex("^\\s*cd\\s+\\S+\\s*&&\\s*"), "")
            .trim()
        // For a URL ending in /data/file.zip?x=1/ the target is file.zip: the query is dropped,
        // then trailing slashes, then everything up to the last slash. A last segment over 80
        // chars is ignored.
        val url = Regex("https?://[^\\s\"'<>|;]+").find(body)?.value
            ?.substringBefore('?')?.trimEnd('/')?.substringAfterLast('/')
            ?.takeIf { it.isNotBlank() && it.length <= 80 }
        // Only the last path segment of the first token is kept, so /usr/bin/wget becomes wget,
        // cut to 20 chars.
        val verb = body.substringBefore(' ').substringAfterLast('/').take(20)
        if (url != null) return "$verb · $url"
        // Without a URL target, a body of up to 60 chars is returned whole; a longer one is cut to
        // 60, trimmed and ends with '…'.
        return if (body.length > 60) "${body.take(60).trimEnd()}…" else body
    }

    /**
     * Two threads calling before it is set may both resolve, and the last write wins. Once set,
     * the value never changes for this instance.
     */
    @Volatile
    private var resolvedShell: String? = null

    private fun resolveShellExecutable(isWindows: Boolean): String =
        resolvedShell ?: doResolveShell(isWindows).also { resolvedShell = it }

    /**
     * The first match wins in this order: an existing SOLTEMEX_SHELL_EXECUTABLE, a PortableGit
     * folder beside the running JAR or classes directory, the usual Git install folders, then bash
     * or sh on PATH. Because the result is cached, a shell installed later is picked up only by a
     * new instance.
     */
    private fun doResolveShell(isWindows: Boolean): String {
        if (!isWindows) return "/bin/sh"

        // 1. SOLTEMEX_SHELL_EXECUTABLE env override
        System.getenv("SOLTEMEX_SHELL_EXECUTABLE")?.let { p ->
            if (p.isNotBlank() && File(p).exists()) {
                println("[CommandExecutor] shell: SOLTEMEX_SHELL_EXECUTABLE=$p")
                return p
            }
            if (p.isNotBlank()) println("[CommandExecutor] WARN: SOLTEMEX_SHELL_EXECUTABLE=$p does not exist — searching fallback")
        }

        // 2. Bundled PortableGit next to the JAR
        try {
            // The parent of the code source location is searched. usr/bin is tried before bin, and
            // bash.exe before sh.exe in each. Any failure, such as a location that is not a file
            // URI, skips this step.
            val sourceDir = File(javaClass.protectionDomain.codeSource.location.toURI())
                .parentFile
                ?.let { File(it, "PortableGit") }
            if (sourceDir?.isDirectory == true) {
                for (rel in listOf("usr/bin", "bin")) {
                    for (name in listOf("bash.exe", "sh.exe")) {
                        val f = File(File(sourceDir, rel), name)
                        if (f.exists()) {
                            println("[CommandExecutor] shell: bundled $rel/$name at ${f.absolutePath}")
                            return f.absolutePath
                        }
                    }
                }
            }
        } catch (_: Exception) {}

        // 3. Environment variables (no hardcoded user paths)
        val programFiles = System.getenv("PROGRAMFILES") ?: "C:\\Program Files"
        val programFilesX86 = System.getenv("ProgramFiles(x86)") ?: "C:\\Program Files (x86)"
        val localAppData = System.getenv("LOCALAPPDATA") ?: ""
        val userProfile = System.getenv("USERPROFILE") ?: ""

        // bash.exe is tried in every folder before any sh.exe, and bin before usr\bin.
        // LOCALAPPDATA and USERPROFILE folders are added only when those variables are set, so an
        // empty value never yields a relative path.
        val gitDirs = listOf("bin", "usr\\bin")
        for (name in listOf("bash.exe", "sh.exe")) {
            for (sub in gitDirs) {
                val candidates = mutableListOf(
                    "$programFiles\\Git\\$sub\\$name",
                    "$programFilesX86\\Git\\$sub\\$name",
                )
                if (localAppData.isNotBlank()) candidates += "$localAppData\\Programs\\Git\\$sub\\$name"
                if (userProfile.isNotBlank()) candidates += "$userProfile\\scoop\\apps\\git\\current\\$sub\\$name"
                for (p in candidates) {
                    if (File(p).exists()) {
                        println("[CommandExecutor] shell: found $name at $p")
                        return p
                    }
                }
            }
        }

        // 4. System PATH
        for (cmd in listOf("bash", "sh")) {
            // A name counts only if '<name> --version' exits 0 within 3 s; a start failure or a
            // timeout moves on to the next name.
            try {
                val p = ProcessBuilder(cmd, "--version").redirectErrorStream(true).start()
                if (p.waitFor(3, TimeUnit.SECONDS) && p.exitValue() == 0) {
                    println("[CommandExecutor] shell: '$cmd' found in PATH")
                    return cmd
                }
            } catch (_: Exception) {}
        }

        println("[CommandExecutor] ERROR: No shell found. Install Git for Windows: https://git-scm.com/download/win")
        return "sh"  // will fail at ProcessBuilder.start() with a meaningful error
    }

    /**
     * Convert `powershell -Command "..."` (inline) to `powershell -File <tmpfile>.ps1` when the
     * script body contains actual newlines. Inline `-Command "multi-line"` still hits bash
     * preprocessing issues. Executing PowerShell from a .ps1 file is unambiguous — bash never
     * sees the content.
     */
    internal fun rewritePowerShell(cmd: String): String {
        // 1. Multi-line -Command → temp .ps1
        val afterCommand = Regex("""(powershell(?:\.exe)?\s+(?:-\w+\s+)*)-[Cc]ommand\s+"((?:[^"\\]|\\[\s\S])*)"""").replace(cmd) { m ->
            val psCode = unescapeBashDoubleQuote(m.groupValues[2])
            if (!psCode.contains('\n')) return@replace m.value  // single-line: leave EncodedCommand pass to handle
            // The file must outlive this method because the command runs later; deleteOnExit
            // removes it at JVM exit.
            val tmpFile = File.createTempFile("soltemex_ps_", ".ps1")
            tmpFile.deleteOnExit()
            // UTF-8 BOM + preamble statements one per line
            tmpFile.writeText("\uFEFF" + PS_PREAMBLE.replace(";", "\n") + "\n" + psCode, Charsets.UTF_8)
            println("[CommandExecutor] multi-line PowerShell -Command → ${tmpFile.name} (${psCode.length} chars)")
            // Flags before -Command are kept and -ExecutionPolicy Bypass is added. For example,
            // powershell -NoProfile -Command "a<newline>b" becomes powershell -NoProfile
            // -ExecutionPolicy Bypass -File "C:/…/soltemex_ps_….ps1".
            m.groupValues[1] + "-ExecutionPolicy Bypass -File \"${tmpFile.absolutePath.replace('\\', '/')}\""
        }
        // 2. Already-existing -File .ps1 → normalize path (backslash → forward slash in bash context)
        return Regex("""(powershell(?:\.exe)?\s+(?:-\w+\s+(?:(?!-)[^\s"']+\s+)?)*)-[Ff]ile\s+("[^"]+\.ps1"|'[^']+\.ps1'|[^\s"']+\.ps1)""").replace(afterCommand) { m ->
            "${m.groupValues[1]}-File ${m.groupValues[2].replace('\\', '/')}"
        }
    }

    /**
     * Convert PowerShell -Command to EncodedCommand (Base64 UTF-16LE).
     *
     * A PowerShell -Command "..." string passes through bash -c, which
     * interprets $( ) as command substitution, ` as backticks, \" as quotes,
     * etc., garbling PowerShell scripts.
     *
     * Base64 has no special chars in bash double-quotes, so wrapping the
     * Base64-encoded UTF-16LE PowerShell source in -EncodedCommand preserves
     * every character exactly. PowerShell decodes it internally.
     *
     * Handles both `-Command "..."` and `-Command '...'` forms.
     */
    private fun convertPsToEncodedCommand(cmd: String): String {
        // Double-quoted: -Command "POWERSHELL_BODY"
        val afterDoubleQuote = Regex("""(powershell(?:\.exe)?\s+(?:-\w+\s+)*)-[Cc]ommand\s+"((?:[^"\\]|\\.)*)"""").replace(cmd) { m ->
            val prefix = m.groupValues[1]
            val bashDqBody = m.groupValues[2]
            // With the preamble in front, a body of Get-Date is encoded as the whole text
            // $ProgressPreference='SilentlyContinue';$ErrorActionPreference='Stop';Get-Date.
            val psCommand = PS_PREAMBLE + unescapeBashDoubleQuote(bashDqBody)
            encodePs(prefix, psCommand)
        }
        // Single-quoted: -Command 'POWERSHELL_BODY'
        return Regex("""(powershell(?:\.exe)?\s+(?:-\w+\s+)*)-[Cc]ommand\s+'((?:[^'\\]|\\.)*)'""").replace(afterDoubleQuote) { m ->
            val prefix = m.groupValues[1]
            // Single-quoted bodies are taken as written, since bash treats nothing inside single
            // quotes as special. The double-quoted pass runs first, and its output no longer
            // contains -Command, so nothing is encoded twice.
            val psCommand = PS_PREAMBLE + m.groupValues[2]
            encodePs(prefix, psCommand)
        }
    }

    private fun encodePs(prefix: String, psCmd: String): String {
        // -EncodedCommand expects UTF-16LE, and base64 uses only letters, digits, +, / and =, none
        // of them special in bash double quotes. Each char becomes two bytes, so 3 chars give 6
        // bytes and 8 base64 chars.
        val encoded = Base64.getEncoder().encodeToString(psCmd.toByteArray(Charsets.UTF_16LE))
        println("[CommandExecutor] PowerShell → EncodedCommand (${psCmd.length} chars)")
        return "${prefix}-EncodedCommand $encoded"
    }

    /**
     * Unescape a bash double-quoted string back to its literal value.
     * Bash double-quote escape rules:
     *   \$ → $    \" → "    \\ → \    \` → `    \newline → (removed)
     * Inside double quotes, \ is ONLY special before $ " \ ` newline.
     */
    private fun unescapeBashDoubleQuote(s: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            // Any other escaped char is kept with its backslash, and the next char is handled on
            // the following pass; a lone trailing backslash is kept too. For example, a\$x\q
            // becomes a$x\q.
            if (s[i] == '\\' && i + 1 < s.length) {
                when (s[i + 1]) {
                    '$' -> { sb.append('$'); i += 2 }
                    '"' -> { sb.append('"'); i += 2 }
                    '\\' -> { sb.append('\\'); i += 2 }
                    '`' -> { sb.append('`'); i += 2 }
                    '\n' -> { i += 2 }  // line continuation
                    else -> { sb.append(s[i]); i++ }
                }
            } else {
                sb.append(s[i]); i++
            }
        }
        return sb.toString()
    }

    /**
     * Writes (or refreshes) a soltemex-managed matplotlibrc pinning CJK font fallbacks +
     * axes.unicode_minus=False. Returns its path, or null on failure. Re-writes only when the
     * content differs, so an upgrade to the rc propagates.
     */
    private fun matplotlibRc(): String? {
        return try {
            // The file lives at .soltemex/matplotlibrc under user.home. It is checked on every
            // command, so an unchanged file costs one read.
            val rc = File(System.getProperty("user.home"), ".soltemex/matplotlibrc")
            val content = """
                font.family: sans-serif
                font.sans-serif: Malgun Gothic, Apple SD Gothic Neo, AppleGothic, Noto Sans CJK KR, NanumGothic, Yu Gothic, Hiragino Sans, Microsoft YaHei, PingFang SC, Noto Sans CJK JP, DejaVu Sans
                axes.unicode_minus: False
                savefig.bbox: tight
            """.trimIndent() + "\n"
            // The whole text is compared, so any local edit to the file is overwritten by the next
            // command.
            if (!rc.isFile || rc.readText() != content) {
                rc.parentFile?.mkdirs()
                rc.writeText(content)
            }
            rc.absolutePath
        } catch (e: Exception) {
            null
        }
    }
}
