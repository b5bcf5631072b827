/*
 * Runs "ssh" plugin steps. "execute" runs a shell command on a remote host over a JSch exec
 * channel, and "upload" and "download" move one file over SFTP. Sessions are cached in a
 * concurrent pool keyed by owner, host, port and user, and are reused while connected. A daemon
 * task checks the pool every 60 seconds and drops sessions that have been idle for five minutes or
 * have disconnected; each call closes its channel but leaves the session open. A command passes
 * through these stages in order: fence stripping, password-pipe removal (only with a password),
 * regex rewrites of file writes into base64 writes, the SshCommandPipeline, and, with a password,
 * wrapping of the whole command into a base64-decoded temp script with a SUDO_ASKPASS helper. An
 * exit code of 2 with syntax-like stderr triggers one retry through the repair engine's base64
 * wrap, and SshResultAnalyzer scores the final result before it is returned as JSON.
 */
package io.soltemex.plugins.ssh

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Logger
import com.jcraft.jsch.Session
import com.jcraft.jsch.UserInfo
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
import io.soltemex.plugin.PluginConfig
import kotlinx.serialization.json.JsonPrimitive
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * SSH Executor - SSH/SFTP 원격 작업 실행
 */
class SshExecutor(config: PluginConfig) : Executor {

    // 설정값 (config.env에서 재정의 가능)
    private val defaultPort = config.env["DEFAULT_PORT"]?.toIntOrNull() ?: 22
    /**
     * Command timeout used when the step has no numeric "timeout" param; the default 600 000 ms is
     * ten minutes. The SFTP paths cap it at CONNECT_TIMEOUT_MS for their connect timeout, so with
     * the default they connect within 15 000 ms. A config value that does not parse as a number
     * falls back to the default.
     */
    private val defaultTimeoutMs = config.env["DEFAULT_TIMEOUT_MS"]?.toLongOrNull() ?: 600_000
    /**
     * Cap passed to readStreamCapped for stdout and stderr. It is compared against
     * String/StringBuilder length, which counts UTF-16 chars rather than encoded bytes, so
     * multibyte output can pass this many bytes. A value that does not parse falls back to 512
     * 000.
     */
    private val maxOutputBytes = config.env["MAX_OUTPUT_BYTES"]?.toIntOrNull() ?: 512_000  // 500KB

    companion object {
        /**
         * Upper bound on session connect time: runSsh uses min(step timeout, 15 000), so a 5 000
         * ms step timeout connects within 5 000 ms and a 600 000 ms one within 15 000 ms.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val SQ = ""
    }

    // ── SSH 세션 풀링 ──

    private data class PooledSession(
        val session: Session,
        @Volatile var lastUsedMs: Long = System.currentTimeMillis()
    )

    /**
     * Shared by every thread using this executor. acquireSession adds and replaces entries. runSsh
     * refreshes lastUsedMs while a command runs, so a long command is not counted as idle.
     * poolCleaner removes idle or disconnected entries.
     */
    private val sessionPool = ConcurrentHashMap<String, PooledSession>()

    // ── Pipeline Components ──
    private val cmdParser = SshCommandParser()
    /**
     * All command stages share one parser instance, and each stage is handed the ones it builds
     * on.
     */
    private val cmdNormalizer = SshCommandNormalizer(cmdParser)
    private val cmdValidator = SshCommandValidator(cmdParser)
    private val cmdSimulator = SshCommandSimulator()
    /**
     * The repair engine is also called directly by executeCommand when a command fails with exit
     * code 2 and a syntax error, outside the pipeline.
     */
    private val cmdRepairEngine = SshCommandRepairEngine(cmdParser, cmdNormalizer, cmdValidator, cmdSimulator)
    private val cmdPipeline = SshCommandPipeline(cmdParser, cmdNormalizer, cmdValidator, cmdSimulator, cmdRepairEngine)
    /**
     * Scores each finished command and may produce a hint string that executeCommand adds to the
     * output as quality_hint.
     */
    private val resultAnalyzer = SshResultAnalyzer()

    /** 풀 키: ownerId:host:port:username (owner_id가 없으면 local) */
    private fun poolKey(ps: ExecutionStep.PluginStep, host: String, port: Int, username: String): String {
        /**
         * Steps without owner_id share the "local" bucket, so owner_id alone separates otherwise
         * identical targets. Example: no owner_id, host h, port 22, user root gives
         * "local:h:22:root", while owner_id "a" gives "a:h:22:root".
         */
        val ownerId = ps.params["owner_id"] ?: "local"
        return "${ownerId}:${host}:${port}:${username}"
    }

    /**
     * 풀에서 세션 획득 또는 신규 생성.
     * 캐시된 세션이 죽었으면 제거 후 재생성.
     */
    private fun acquireSession(
        ps: ExecutionStep.PluginStep,
        host: String,
        port: Int,
        username: String,
        connectTimeoutMs: Int
    ): Session {
        // A connected cached session is returned with its timestamp refreshed. A disconnected one
        // is first removed and disconnected, then a fresh session is created, connected and
        // stored.
        val key = poolKey(ps, host, port, username)

        // 풀에서 기존 세션 확인
        val pooled = sessionPool[key]
        if (pooled != null) {
            if (pooled.session.isConnected) {
                pooled.lastUsedMs = System.currentTimeMillis()
                println("[SSH-POOL] Reuse: $key")
                return pooled.session
            }
            // 죽은 세션 제거
            sessionPool.remove(key)
            try { pooled.session.disconnect() } catch (_: Exception) {}
        }

        // 신규 생성
        val session = createSession(ps, host, port, username)
        // If connect throws a JSchException, nothing has been stored yet, so a failed connect
        // leaves no pool entry; execute maps the exception to SSH_CONNECTION_FAILED.
        session.connect(connectTimeoutMs)
        // Storing replaces any entry already under this key.
        sessionPool[key] = PooledSession(session)
        println("[SSH-POOL] New: $key (pool=${sessionPool.size})")
        return session
    }

    /** 5분 미사용 또는 끊긴 세션을 60초마다 정리 */
    private val poolCleaner = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ssh-pool-cleaner").apply { isDaemon = true }
    }.apply {
        // The first sweep runs 60 seconds after the executor is built, then every 60 seconds, on
        // this instance's own daemon thread, which does not keep the JVM alive.
        scheduleAtFixedRate({
            val now = System.currentTimeMillis()
            // removeIf on the concurrent map's entry set evicts in place. An entry is idle after
            // more than 300 000 ms (five minutes) without use, so one last used at t=0 survives a
            // sweep at t=299 s and is evicted at t=301 s.
            sessionPool.entries.removeIf { (key, pooled) ->
                val idle = now - pooled.lastUsedMs > 5 * 60 * 1000
                val dead = !pooled.session.isConnected
                if (idle || dead) {
                    // Disconnect errors are swallowed inside the sweep; an exception escaping the
                    // task would stop all later runs of scheduleAtFixedRate.
                    try { pooled.session.disconnect() } catch (_: Exception) {}
                    println("[SSH-POOL] Evicted: $key (idle=$idle dead=$dead)")
                    true
                } else false
            }
        }, 60, 60, TimeUnit.SECONDS)
    }

    /**
     * 이 Executor가 처리할 수 있는 Step인지 확인
     */
    override fun canHandle(step: ExecutionStep): Boolean {
        // Only plugin steps whose pluginId is exactly "ssh" are accepted; execute depends on this
        // check and casts without testing.
        return step is ExecutionStep.PluginStep && step.pluginId == "ssh"
    }

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        // The cast sits outside the try, so a step that is not a PluginStep throws
        // ClassCastException to the caller instead of producing a failure result.
        val ps = step as ExecutionStep.PluginStep
        val startedAt = Instant.now()

        return try {
            // Action names are matched exactly; any other value returns a CONTRACT_VIOLATION
            // failure with code UNKNOWN_ACTION and opens no connection.
            when (ps.action) {
                "execute" -> executeCommand(ps, startedAt, context)
                "upload" -> executeUpload(ps, startedAt)
                "download" -> executeDownload(ps, startedAt)
                else -> contractViolation(ps.stepId, "UNKNOWN_ACTION", "Unknown SSH action: ${ps.action}")
            }
        } catch (e: JSchException) {
            // JSchException from connecting, opening channels or SFTP setup becomes
            // EXTERNAL_SERVICE_ERROR; the meta spans from the step start to now.
            ExecutionResult.failure(
                ExecutionError(
                    category = ErrorCategory.EXTERNAL_SERVICE_ERROR,
                    code = "SSH_CONNECTION_FAILED",
                    message = "SSH connection failed: ${e.message}"
                ),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: Exception) {
            // Everything else lands here as IO_ERROR/SSH_ERROR, including SFTP transfer errors and
            // a TimeoutException from waiting on the output readers in runSsh.
            ExecutionResult.failure(
                ExecutionError(
                    category = ErrorCategory.IO_ERROR,
                    code = "SSH_ERROR",
                    message = "SSH error: ${e.message}"
                ),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }
    }

    /**
     * Always returns false and leaves running commands alone; only the deadline loop in runSsh
     * stops a channel.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false

    // ═══════════════════════════════════════════════════════════════════
    // Layer 0: Command Sanitizer
    //   - LLM sometimes sends markdown wrappers (```bash ... ```)
    //   - Strips markdown fences
    // ═══════════════════════════════════════════════════════════════════

    private fun sanitizeCommand(raw: String): String {
        // Example: "```bash\nls -l\n```" becomes "ls -l\n```" after the opening step and "ls -l"
        // after the closing step. With no newline, as in "```ls```", substringAfter falls back to
        // the text after the fence, "ls```", and the closing step leaves "ls".
        var cmd = raw.trim()
        // Strip markdown code fences
        if (cmd.startsWith("```")) {
            // Remove opening fence: ```bash, ```sh, ```, etc.
            cmd = cmd.substringAfter("\n", cmd.removePrefix("```").trimStart())
        }
        if (cmd.endsWith("```")) {
            cmd = cmd.substringBeforeLast("```").trimEnd()
        }
        // Remove lone ``` lines that may appear mid-command
        cmd = cmd.lines().filter { it.trim() != "```" }.joinToString("\n")
        // The final trim removes blank edges left by the fence steps above.
        return cmd.trim()
    }

    // ═══════════════════════════════════════════════════════════════════
    // Layer 2: SUDO_ASKPASS Wrapper
    //   - echo 'pw' | sudo -S  → 셸 이스케이핑 지옥 (stdin 파이프 문제)
    //   - SUDO_ASKPASS 방식    → askpass 스크립트에 패스워드 저장, sudo -A로 호출
    // ═══════════════════════════════════════════════════════════════════

    /**
     * sudo 명령을 SUDO_ASKPASS 방식으로 래핑.
     */
    private fun wrapWithSudoAskpass(command: String, password: String): String {
        val escapedPw = ("'" + password.replace("'", "'\\''") + "'").replace("'", "'\\''")
        return "_AP=\$(mktemp) && printf '#!/bin/bash\\necho %s\\n' '$escapedPw' > \"\$_AP\" " +
            "&& chmod +x \"\$_AP\" && export SUDO_ASKPASS=\"\$_AP\" && { $command" + ""
    }

    /**
     * command에 sudo가 포함되어 있는지 확인
     */
    private fun needsSudoAskpass(command: String): Boolean {
        return command.contains("sudo ")
    }

    /**
     * Legacy LLM이 생성한 echo '...' | sudo -S 패턴에서 패스워드 파이프 제거 (Layer 1 Safety Net)
     *
     * 문제: LLM이 sudo 명령을 생성할 때 패스워드를 인라인으로 포함하는 경우가 있음:
     *   echo 'password123' | sudo -S rm -rf /tmp/dir
     *
     * 이 패턴은 토폴로지에 패스워드가 노출되고, -S 파이프가 askpass 래핑과 충돌함.
     * askpass 생성 전에 이 패턴을 감지하고 command에서 파이프 부분을 제거.
     * 기존 SUDO_ASKPASS 메커니즘이 대신 패스워드를 제공함.
     *
     * 주의: echo kill -SIGNAL PID | xargs sudo kill 같은 legitimate 패턴은 보존.
     */
    private fun stripPasswordPipe(command: String): String {
        // Pattern: echo ['"]?<password>['"]? | sudo -S
        // password: 파이프/따옴표 없는 연속 문자 (1~50자)
        val pipePattern = Regex("""echo\s+['"]?[^|'"]{1,50}['"]?\s*\|\s*sudo\s+-S""")
        // Called only when a password is given. Example: "echo 'pw1' | sudo -S rm -rf /tmp/d"
        // becomes "sudo -A rm -rf /tmp/d". The echoed text must be 1 to 50 characters with no pipe
        // or quote. In "echo kill -9 12 | xargs sudo kill" the word after the pipe is not sudo, so
        // that command is untouched. The second replace turns any other "sudo -S" into "sudo -A".
        return command
            .replace(pipePattern, "sudo -A")  // echo PW | sudo -S cmd → sudo -A cmd
            .replace("sudo -S", "sudo -A")               // 남은 sudo -S → sudo -A (방어)
    }

    // ═══════════════════════════════════════════════════════════════════
    // Whole-Command Base64 Wrapper
    //
    // 명령 전체를 Base64로 인코딩 → 임시 파일로 디코딩 후 bash로 실행.
    // base64 문자열은 특수문자(quote/paren/redirect)가 없어 중첩 quoting 문제를 피함.
    // ═══════════════════════════════════════════════════════════════════

    private fun wrapEntireCommandAsBase64Stdin(command: String, password: String): String {
        val escapedPw = ("'" + password.replace("'", "'\\''") + "'").replace("'", "'\\''")
        val pre = "_AP=\$(mktemp) && printf '#!/bin/bash\\necho %s\\n' '$escapedPw' > \"\$_AP\" " +
            "&& chmod +x \"\$_AP\" && export SUDO_ASKPASS=\"\$_AP\""
        // _RC saves the status of the chain before the temp files are removed, so the remote exit
        // status runSsh sees is the script's, not rm's.
        val cleanup = "_RC=\$?; rm -f \"\$_AP\" \"\$_SC\"; exit \$_RC"
        val hasSudo = command.contains("sudo ")
        // Each sudo not already followed by -A gets -A inserted, so the script's sudo calls ask
        // the SUDO_ASKPASS helper. Example: "sudo apt update && sudo -A ls" becomes "sudo -A apt
        // update && sudo -A ls".
        val processedCmd = if (hasSudo) command.replace(Regex("""\bsudo\s+(?!-A\b)"""), "sudo -A ") else command
        // Base64 output contains only letters, digits, '+', '/' and '=', so it sits inside single
        // quotes with no escaping, whatever the command holds.
        val b64 = Base64.getEncoder().encodeToString(processedCmd.toByteArray(Charsets.UTF_8))
        println("[SSH-B64-WRAP] Whole command → base64 tmpfile (${processedCmd.length} bytes)")
        // With sudo, the askpass helper is created and exported before the script, and both temp
        // files are removed afterwards. Without sudo, only the script file is created and removed.
        // Either way the shell exits with the script's status.
        return if (hasSudo) {
            "$pre && _SC=\$(mktemp) && echo '$b64' | base64 -d > \"\$_SC\" && bash \"\$_SC\" ; $cleanup"
        } else {
            "_SC=\$(mktemp) && echo '$b64' | base64 -d > \"\$_SC\" && bash \"\$_SC\" ; _RC=\$?; rm -f \"\$_SC\"; exit \$_RC"
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Layer 1: Escaped Single Quote Normalizer
    //
    // 따옴표 정규화를 전체 명령에 대해 한 번 수행한 뒤 && 기준으로 분할.
    // 분할 후 각 세그먼트는 정리된 따옴표를 가지므로 표준 파서가 동작함.
    // ═══════════════════════════════════════════════════════════════════

    /**
     * LLM이 생성한 과도하게 이스케이프된 따옴표 시퀀스를 정규화.
     * 전체 명령에 대해 한 번만 호출.
     */
    private fun normalizeBashQuotes(cmd: String): String {
        return cmd.replace("'\\''", "").replace("'\"'\"'", "")
    }

    /**
     * 콘텐츠의 따옴표 표기를 리터럴 ' 로 복원
     */
    private fun restoreBashQuotes(content: String): String {
        return content.replace("", "'")
    }

    /**
     * P5: Split command on && that appear OUTSIDE single or double quotes.
     */
    private fun splitOnAmpersand(cmd: String): List<String> {
        // A single quote toggles single mode only outside double quotes, and the reverse.
        // Backslash escapes are not tracked. Example: "a && echo 'x && y' && b" gives ["a", "echo
        // 'x && y'", "b"].
        val parts = mutableListOf<String>()
        var inSingle = false
        var inDouble = false
        var start = 0
        var i = 0
        while (i < cmd.length) {
            val c = cmd[i]
            if (!inDouble && c == '\'') {
                inSingle = !inSingle
            } else if (!inSingle && c == '"') {
                inDouble = !inDouble
            } else if (!inSingle && !inDouble && c == '&' && i + 1 < cmd.length && cmd[i + 1] == '&') {
                parts.add(cmd.substring(start, i).trimEnd())
                i += 2 // skip &&
                // Whitespace and backslash line continuations after each && are skipped. Blank
                // pieces are dropped at the end, so "a && && b" gives ["a", "b"] and a blank
                // command gives an empty list.
                while (i < cmd.length && (cmd[i] in " \t\n\r\\")) i++ // skip whitespace + line continuations
                start = i
                continue
            }
            i++
        }
        // Add remaining
        if (start < cmd.length) {
            parts.add(cmd.substring(start).trimEnd())
        }
        return parts.filter { it.isNotBlank() }
    }

    /**
     * base64 -d + tee 로 파일 쓰기 명령 생성 (sudo -A 사용).
     */
    private fun makeBase64Write(content: String, targetPath: String, isAppend: Boolean): String {
        // The content travels base64-encoded and is written by "sudo -A tee", so the target may be
        // root-owned. sudo -A gets its password from the program named by SUDO_ASKPASS, which
        // wrapEntireCommandAsBase64Stdin sets up when a password is given. tee's copy goes to
        // /dev/null and a "[written] path" line is printed instead. targetPath is inserted without
        // quoting.
        val b64 = java.util.Base64.getEncoder().encodeToString(content.toByteArray(Charsets.UTF_8))
        val appendFlag = if (isAppend) "" else ""
        return "echo '$b64' | base64 -d | sudo -A tee $appendFlag$targetPath > /dev/null && echo '[written] $targetPath'"
    }

    /** printf/echo 이스케이프 시퀀스 복원 (\\→\, %%→% 포함) */
    private fun unescapePrintfContent(raw: String): String =
        raw.replace("", "\n").replace("", "\t")
           .replace("\\\\", "\\")
           .replace("%%", "%")

    /**
     * 파일 쓰기 패턴 감지 → base64 방식으로 재구성.
     *
     * Stage 1: P0 pre-split heredoc (&& 분할 전에 전체 명령에서 감지)
     * Stage 2: 따옴표 밖의 && 로 분할 → 세그먼트별 rewriteSingleSegment() → " && " 로 재결합
     *
     * 세그먼트 단위 패스: P1 pipe-tee, P2 heredoc-tee, P3/4 sh-c, P6-pre tee-heredoc,
     * P6 heredoc-redirect, P5 catch-all
     */
    // ── Pre-computed regex patterns (evaluated once at init) ─────
    private val pipeTeePattern = Regex(
        ""
    )
    private val heredocTeePattern = Regex(
        "",
        RegexOption.DOT_MATCHES_ALL
    )
    private val sudoShCPattern = Regex(
        "",
        RegexOption.DOT_MATCHES_ALL
    )
    private val sudoShCDoublePattern = Regex(
        "",
        RegexOption.DOT_MATCHES_ALL
    )
    private val teeHeredocPattern = Regex(
        "",
        RegexOption.DOT_MATCHES_ALL
    )
    private val heredocRedirectAPattern = Regex(
        "",
        RegexOption.DOT_MATCHES_ALL
    )
    private val heredocRedirectBPattern = Regex(
        "",
        RegexOption.DOT_MATCHES_ALL
    )
    private val catchAllTeePattern = Regex(
        ""
    )
    private val heredocScriptPattern = Regex(
        "",
        RegexOption.MULTILINE
    )
    // P0 pre-split regex patterns
    private val preHeredocPattern = Regex(
        "",
        RegexOption.DOT_MATCHES_ALL
    )
    // Reverse pattern: 정방향 패턴이 매칭되지 않을 때 사용
    private val preHeredocReversePattern = Regex(
        "",
        RegexOption.DOT_MATCHES_ALL
    )

    /**
     * Returns null when nothing was rewritten, and the caller then keeps its command. The
     * script-heredoc check runs first and leaves the whole command for the later whole-command
     * wrap. P0 then runs on the raw, unsplit command, and only if P0 does not apply is the command
     * normalized, split and rewritten segment by segment.
     */
    private fun rewriteFileWriteToBase64(command: String): String? {
        // 0. Script heredoc 감지
        // 스크립트 heredoc이면 개별 파일 쓰기로 변환하지 않고
        // executeCommand의 wrapEntireCommandAsBase64Stdin 전체 래핑에 위임
        if (heredocScriptPattern.containsMatchIn(command)) {
            println("[SSH-B64] Heredoc script detected — skipping file-write rewrite (wrapEntire handles it)")
            return null
        }

        // P0: Pre-split heredoc — 분할 전에 가장 먼저 감지 (정방향 실패 시 역방향)
        val preMatch = preHeredocPattern.find(command)
            ?: preHeredocReversePattern.find(command)
        if (preMatch != null) {
            // Running the forward pattern again shows which pattern matched. The forward pattern
            // puts the path in group 2 and the reverse in group 1; the body is group 3 in both.
            val isReverse = preHeredocPattern.find(command) == null
            val targetPath = if (isReverse) preMatch.groupValues[1] else preMatch.groupValues[2]
            val content = restoreBashQuotes(preMatch.groupValues[3])
            // Only a non-blank body with an absolute target is rewritten here; otherwise control
            // falls through to the split stage.
            if (content.isNotBlank() && targetPath.startsWith("/")) {
                println("[SSH-B64] P0 pre-split heredoc matched: $targetPath (${content.length} bytes)")
                val b64Write = makeBase64Write(content, targetPath, isAppend = false)
                // Text after the match is kept: first a leading double quote is dropped, then a
                // leading &&. The rest is appended with " && " only if longer than 3 characters.
                // Example: remainder "\" && ls -la" appends "ls -la", while remainder "\" && ls"
                // leaves "ls" (2 chars), which is dropped.
                val afterHeredoc = command.substring(preMatch.range.last + 1).trimStart()
                val afterCloseQuote = if (afterHeredoc.startsWith("\"")) {
                    afterHeredoc.substring(1).trimStart()
                } else afterHeredoc
                val extraCmds = if (afterCloseQuote.startsWith("&&")) {
                    afterCloseQuote.substring(2).trim()
                } else afterCloseQuote
                return if (extraCmds.isNotBlank() && extraCmds.length > 3) {
                    "$b64Write && $extraCmds"
                } else {
                    b64Write
                }
            }
        }

        // 2-Stage Split-then-Rewrite
        // Phase i: 정규화 후 split (quote normalization 먼저!)
        val normalized = normalizeBashQuotes(command)
        val segments = splitOnAmpersand(normalized)
        // With zero or one segment the normalized command is rewritten as a whole; a null result
        // means no change.
        if (segments.size <= 1) {
            return rewriteSingleSegment(normalized)
        }
        // Phase ii: Rewrite each segment individually
        var anyRewritten = false
        // Segments with no match are kept verbatim; the joined result is used only if at least one
        // segment was rewritten.
        val rewrittenSegments = segments.map { segment ->
            val rewritten = rewriteSingleSegment(segment)
            if (rewritten != null) {
                anyRewritten = true
                rewritten
            } else {
                segment
            }
        }
        // Phase iii: 재결합
        if (!anyRewritten) return null
        // Rejoining always uses " && ", so the original spacing and line continuations around each
        // && are not kept.
        return rewrittenSegments.joinToString(" && ")
    }

    /**
     * 단일 세그먼트 rewrite (전체 커맨드 또는 분할 후 개별 세그먼트)
     *
     * 매칭되지 않으면 null (원본 유지).
     */
    private fun rewriteSingleSegment(cmd: String): String? {
        // P1: pipe-tee
        val pipeMatch = pipeTeePattern.find(cmd)
        // The first pattern that matches and passes its own check returns. A match that fails its
        // check falls through to the next pattern, so a segment can be claimed by a later pattern.
        if (pipeMatch != null) {
            val rawContent = pipeMatch.groupValues[2]
            val content = restoreBashQuotes(unescapePrintfContent(rawContent))
            if (content.contains("\n") || content.contains("") || content.length > 60) {
                // Append mode is taken from whether group 3 holds non-blank text; group 4 is the
                // target path.
                val isAppend = pipeMatch.groupValues[3].trim().isNotBlank()
                val targetPath = pipeMatch.groupValues[4]
                println("[SSH-B64] P1 pipe-tee matched: $targetPath (${content.length} bytes)")
                return makeBase64Write(content, targetPath, isAppend)
            }
        }

        // P2: heredoc-tee (stdin heredoc)
        val heredocMatch = heredocTeePattern.find(cmd)
        if (heredocMatch != null) {
            // Unlike P1, no printf unescaping is applied, only quote restoring; append is group 2
            // and the path group 3.
            val content = restoreBashQuotes(heredocMatch.groupValues[4])  // heredoc already has real newlines
            val isAppend = heredocMatch.groupValues[2].trim().isNotBlank()
            val targetPath = heredocMatch.groupValues[3]
            println("[SSH-B64] P2 heredoc-tee matched: $targetPath (${content.length} bytes)")
            return makeBase64Write(content, targetPath, isAppend)
        }

        // P3/4: sh -c 형태 (single/double quote)
        val shcMatch = sudoShCPattern.find(cmd) ?: sudoShCDoublePattern.find(cmd)
        if (shcMatch != null) {
            val innerCmd = shcMatch.groupValues[1]
            val targetPath = shcMatch.groupValues[2]
            // Validate targetPath looks like a file path (/, ./, ~) before attempting rewrite
            if (!targetPath.startsWith("/") && !targetPath.startsWith("./") && !targetPath.startsWith("~")) {
                println("[SSH-B64] P3/4 skipped: targetPath '$targetPath' is not a file path (regex matched HTML '>' instead of redirect)")
            } else {
                // Takes the first quoted printf or echo literal in the sh -c body, trying printf
                // single, printf double, echo single and echo double in that order. A literal
                // holding its own quote character cannot be captured.
                val printfMatch = Regex("""printf\s+'([^']+)'""").find(innerCmd)
                    ?: Regex("""printf\s+"([^"]+)"""").find(innerCmd)
                    ?: Regex("""echo\s+'([^']+)'""").find(innerCmd)
                    ?: Regex("""echo\s+"([^"]+)"""").find(innerCmd)
                if (printfMatch != null) {
                    val content = restoreBashQuotes(unescapePrintfContent(printfMatch.groupValues[1]))
                    // Only content with a newline or more than 60 characters is rewritten;
                    // otherwise the inner heredoc forms are tried next.
                    if (content.contains("\n") || content.length > 60) {
                        println("[SSH-B64] P3/4 sh-c matched: $targetPath (${content.length} bytes)")
                        return makeBase64Write(content, targetPath, isAppend = false)
                    }
                }
                // P3/4b: sh -c 내부 heredoc
                val heredocInner = Regex(
                    "",
                    RegexOption.DOT_MATCHES_ALL
                ).find(innerCmd)
                    ?: Regex(
                        "",
                        RegexOption.DOT_MATCHES_ALL
                    ).find(innerCmd)
                // The inner heredoc body is group 2; this path never appends, so tee always
                // overwrites the target.
                if (heredocInner != null) {
                    val content = restoreBashQuotes(heredocInner.groupValues[2])
                    if (content.isNotBlank()) {
                        println("[SSH-B64] P3/4 heredoc-in-shc matched: $targetPath (${content.length} bytes)")
                        return makeBase64Write(content, targetPath, isAppend = false)
                    }
                }
            }
        }

        // P6-pre: tee-heredoc
        val teeHeredoc = teeHeredocPattern.find(cmd)
        if (teeHeredoc != null) {
            // Group 1 signals append, group 2 is the path and group 4 the body; a blank body falls
            // through to P6.
            val isAppend = teeHeredoc.groupValues[1].trim().isNotBlank()
            val targetPath = teeHeredoc.groupValues[2]
            val content = restoreBashQuotes(teeHeredoc.groupValues[4])
            if (content.isNotBlank()) {
                println("[SSH-B64] P6-pre tee-heredoc matched: $targetPath (${content.length} bytes)")
                return makeBase64Write(content, targetPath, isAppend)
            }
        }

        // P6: heredoc redirect to file (패턴 A 실패 시 패턴 B)
        val heredocRedirect = heredocRedirectAPattern.find(cmd)
            ?: heredocRedirectBPattern.find(cmd)
        if (heredocRedirect != null) {
            // As in P0, running pattern A again tells which pattern matched: B keeps the path in
            // group 2, A in group 1, and the body is group 3 in both.
            val isPatternB = heredocRedirectAPattern.find(cmd) == null
            val targetPath = if (isPatternB) heredocRedirect.groupValues[2] else heredocRedirect.groupValues[1]
            val content = restoreBashQuotes(heredocRedirect.groupValues[3])
            if (content.isNotBlank()) {
                println("[SSH-B64] P6 heredoc-redirect matched: $targetPath (${content.length} bytes)")
                return makeBase64Write(content, targetPath, isAppend = false)
            }
        }

        // P5: Catch-all tee
        val catchAll = catchAllTeePattern.find(cmd)
        // Tried last, only after every other pattern has missed or failed its check.
        if (catchAll != null) {
            val rawCatchContent = catchAll.groupValues[2]
            val content = restoreBashQuotes(unescapePrintfContent(rawCatchContent))
            if (content.contains("\n") || content.contains("") || content.length > 60) {
                val isAppend = catchAll.groupValues[3].trim().isNotBlank()
                val targetPath = catchAll.groupValues[4]
                println("[SSH-B64] P5 catch-all matched: $targetPath (${content.length} bytes)")
                return makeBase64Write(content, targetPath, isAppend)
            }
        }

        return null // No match in this segment - keep original
    }

    // ═══════════════════════════════════════════════════════════════════
    // Command Execution
    // ═══════════════════════════════════════════════════════════════════

    private fun executeCommand(ps: ExecutionStep.PluginStep, startedAt: Instant, context: ExecutionContext): ExecutionResult {
        // A missing host, username or command returns MISSING_PARAM before any connection is
        // opened. Port and timeout fall back to the configured defaults when absent or not
        // numeric.
        val host = ps.params["host"]
            ?: return missing(ps.stepId, "host")
        val username = ps.params["username"]
            ?: return missing(ps.stepId, "username")
        val rawCommand = ps.params["command"]
            ?: return missing(ps.stepId, "command")
        var command = sanitizeCommand(rawCommand)
        val port = ps.params["port"]?.toIntOrNull()
            ?: defaultPort
        val timeoutMs = ps.params["timeout"]?.toLongOrNull()
            ?: defaultTimeoutMs

        val password = ps.params["password"]
        // originalCommand is the fence-stripped text before any rewriting. The exit-2 retry and
        // the result analyzer use it, while the output's "command" field shows the pipeline's
        // result.
        val originalCommand = command

        // Layer 0.5: echo 'PW' | sudo -S 패턴 사전 제거 (askpass 생성 전에 command에서 제거)
        val preStripped = if (password != null) stripPasswordPipe(command) else command
        if (preStripped != command) {
            println("[SSH-STRIP] Password pipe removed: ${preStripped.take(80)}")
        }
        command = preStripped

        // Layer 1: Direct file write → base64 rewrite
        val b64Rewritten = rewriteFileWriteToBase64(command)
        if (b64Rewritten != null) {
            println("[SSH-B64] File-write detected, rewriting to base64: ${command.take(80)}${b64Rewritten.take(80)}")
            command = b64Rewritten
        }

        // ─── Command Pipeline ───
        val pipelineResult = cmdPipeline.process(command, password != null)
        pipelineResult.pipelineLog.forEach { println("[SSH-PIPELINE] $it") }
        if (pipelineResult.wasRepaired) {
            println("[SSH-PIPELINE] Command repaired: strategy=${pipelineResult.repairStrategy}")
        }
        command = pipelineResult.finalCommand

        // ─── Whole-Command Base64 Wrapping (password가 있을 때만) ───
        if (password != null) {
            println("[SSH-B64-WRAP] Wrapping entire command as base64 stdin: ${command.take(80)}")
            command = wrapEntireCommandAsBase64Stdin(command, password)
        }

        // ─── Execute Command ───
        var (exitCode, stdoutStr, stderrStr) = runSsh(timeoutMs, ps, host, port, username, context, command)
        if (exitCode == -1) {
             println("[SSH-TIMEOUT] ${timeoutMs}ms exceeded. partial stdout=${stdoutStr.length}b stderr=${stderrStr.length}")
             val err = ExecutionError(category = ErrorCategory.TIMEOUT, code = "SSH_TIMEOUT", message = "SSH command timed out after $timeoutMs")
             return ExecutionResult.failure(err, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
        }

        // ─── Exit Code 2 Analysis ───
        var retried = false
        // Exit code 2 counts as a syntax problem only when stderr contains one of these phrases.
        // "matching" covers messages such as "unexpected EOF while looking for matching".
        if (exitCode == 2) {
            val isSyntaxError = stderrStr.contains("syntax error", ignoreCase = true) ||
                                stderrStr.contains("unexpected EOF", ignoreCase = true) ||
                                stderrStr.contains("unexpected token", ignoreCase = true) ||
                                stderrStr.contains("matching", ignoreCase = true)

            if (isSyntaxError) {
                println("[SSH-RETRY] exit=2 (syntax error) → universal base64 wrap retry")

                // Universal Base64 Wrap: 원본 명령 전체를 base64로 래핑해 재시도
                val fallbackCommand = if (password != null) {
                    // The retry wraps originalCommand, not the rewritten one, so none of the
                    // earlier rewrites or the pipeline's changes are reused.
                    cmdRepairEngine.universalBase64WrapWithAskpass(originalCommand, password)
                } else {
                    cmdRepairEngine.universalBase64Wrap(originalCommand)
                }

                val (retryExit, retryStdout, retryStderr) = runSsh(timeoutMs, ps, host, port, username, context, fallbackCommand)
                // A retry that times out is ignored and the first run's exit code and output
                // stand; retried then stays false.
                if (retryExit != -1) {
                    exitCode = retryExit
                    stdoutStr = retryStdout
                    stderrStr = retryStderr
                    retried = true
                    println("[SSH-RETRY] Retry result: exit=$exitCode stdout=${stdoutStr.length}")
                }
            }
        }

        // ─── Result Quality Analysis ───
        val quality = resultAnalyzer.analyze(originalCommand, exitCode, stdoutStr, stderrStr)
        val qualityHint = resultAnalyzer.generateAntiFabricationHint(quality)
        if (quality.level != SshResultAnalyzer.QualityLevel.COMPLETE) {
            println("[SSH-QUALITY] ${quality.level}${quality.warnings.joinToString("; ")}")
        }

        // stdout and stderr are stored as runSsh returned them: capped text, inline file content,
        // or a summary with the file path.
        val data = mutableMapOf(
            "exit_code" to JsonPrimitive(exitCode),
            "stdout" to JsonPrimitive(stdoutStr),
            "stderr" to JsonPrimitive(stderrStr),
            "host" to JsonPrimitive(host),
            "command" to JsonPrimitive(pipelineResult.finalCommand),
            "result_quality" to JsonPrimitive(quality.level.name),
            "quality_warnings" to JsonPrimitive(quality.warnings.joinToString("; ")),
            "retried" to JsonPrimitive(retried)
        )
        if (qualityHint != null) {
            data["quality_hint"] = JsonPrimitive(qualityHint)
        }

        val output = StepOutput.json(
            stepId = ps.stepId,
            data = data,
            durationMs = elapsed(startedAt)
        )

        return ExecutionResult.success(
            output,
            ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
        )
    }

    // ═══════════════════════════════════════════════════════════════════
    // File Upload (SFTP)
    // ═══════════════════════════════════════════════════════════════════

    private fun executeUpload(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val host = ps.params["host"]
            ?: return missing(ps.stepId, "host")
        val username = ps.params["username"]
            ?: return missing(ps.stepId, "username")
        val localPath = ps.params["local_path"]
            ?: return missing(ps.stepId, "local_path")
        val remotePath = ps.params["remote_path"]
            ?: return missing(ps.stepId, "remote_path")
        val port = ps.params["port"]?.toIntOrNull()
            ?: defaultPort

        // The connect timeout is min(defaultTimeoutMs, 15 000); the step's "timeout" param is not
        // used. The pooled session is shared with exec steps that have the same key.
        val session = acquireSession(ps, host, port, username, (defaultTimeoutMs).coerceAtMost(CONNECT_TIMEOUT_MS).toInt())
        val channel = session.openChannel("") as ChannelSftp

        try {
            channel.connect()

            val localFile = File(localPath)
            // The local file is checked only after the session and channel are open; on a missing
            // file the finally block still disconnects the channel.
            if (!localFile.exists()) {
                return ExecutionResult.failure(
                    ExecutionError(ErrorCategory.IO_ERROR, "FILE_NOT_FOUND", "Local file not found: $localPath"),
                    ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
                )
            }

            // put streams the file to remotePath; "size" is the local file length, read after the
            // transfer.
            FileInputStream(localFile).use { input ->
                channel.put(input, remotePath)
            }

            val output = StepOutput.json(
                stepId = ps.stepId,
                data = mapOf(
                    "action" to JsonPrimitive("upload"),
                    "local_path" to JsonPrimitive(localPath),
                    "remote_path" to JsonPrimitive(remotePath),
                    "size" to JsonPrimitive(localFile.length()),
                    "host" to JsonPrimitive(host)
                ),
                durationMs = elapsed(startedAt)
            )

            return ExecutionResult.success(
                output,
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } finally {
            // Only the channel is closed; disconnect errors are ignored so they cannot replace the
            // result or the original exception.
            try { channel.disconnect() } catch (_: Exception) {}
            // Session is NOT disconnected — returned to pool for reuse
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // File Download (SFTP)
    // ═══════════════════════════════════════════════════════════════════

    private fun executeDownload(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val host = ps.params["host"]
            ?: return missing(ps.stepId, "host")
        val username = ps.params["username"]
            ?: return missing(ps.stepId, "username")
        val remotePath = ps.params["remote_path"]
            ?: return missing(ps.stepId, "remote_path")
        val localPath = ps.params["local_path"]
            ?: return missing(ps.stepId, "local_path")
        val port = ps.params["port"]?.toIntOrNull()
            ?: defaultPort

        val session = acquireSession(ps, host, port, username, (defaultTimeoutMs).coerceAtMost(CONNECT_TIMEOUT_MS).toInt())
        val channel = session.openChannel("") as ChannelSftp

        try {
            channel.connect()

            // FileOutputStream creates or truncates localPath before the transfer starts, so a
            // failed get can leave an empty or partial local file.
            FileOutputStream(localPath).use { output ->
                channel.get(remotePath, output)
            }

            // "size" is read after use has closed the stream, so it counts the bytes written
            // locally.
            val localFile = File(localPath)
            val output = StepOutput.json(
                stepId = ps.stepId,
                data = mapOf(
                    "action" to JsonPrimitive("download"),
                    "remote_path" to JsonPrimitive(remotePath),
                    "local_path" to JsonPrimitive(localPath),
                    "size" to JsonPrimitive(localFile.length()),
                    "host" to JsonPrimitive(host)
                ),
                durationMs = elapsed(startedAt)
            )

            return ExecutionResult.success(
                output,
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } finally {
            // Only the channel is closed, so later steps with the same pool key reuse the session.
            try { channel.disconnect() } catch (_: Exception) {}
            // Session is NOT disconnected — returned to pool for reuse
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════════════════════

    private fun createSession(ps: ExecutionStep.PluginStep, host: String, port: Int, username: String): Session {
        // A new JSch instance per session, so the identities added below belong only to sessions
        // made from it.
        val jsch = JSch()

        // Configure JSch logger to print WARN 이상 SSH 로그
        JSch.setLogger(object : Logger {
            // JSch.setLogger is global and is installed again on every session creation. Only WARN
            // and higher are printed, as the bare message without its level.
            override fun isEnabled(level: Int): Boolean = level >= Logger.WARN
            override fun log(level: Int, message: String?) {
                println("$message")
            }
        })

        // ── 개인키 인증 ──
        // 1순위: 명시적 private_key 파라미터
        val privateKey = ps.params["private_key"]
        // An explicit private_key takes precedence and skips the ~/.ssh scan. It is loaded as an
        // unencrypted key, with a null passphrase.
        if (privateKey != null) {
            // In-memory key (PEM content 직접 전달)
            val keyBytes = privateKey.toByteArray()
            jsch.addIdentity(
                "",                       // identity name (opaque label, not a file path)
                keyBytes,                 // private key bytes (PEM format)
                null,                     // public key bytes (nullable — JSch can derive from private key)
                null                      // passphrase bytes (null = 암호화되지 않은 키)
            )
        } else {
            // 2순위: ~/.ssh/ 기본 키 자동 탐색 (첫 번째로 로드된 키 사용)
            val userHome = System.getProperty("user.home") ?: ""
            println("[SSH-KEY] No private_key param, scanning $userHome/.ssh/ for default keys")
            // Keys are tried in list order and the loop stops at the first one that loads.
            // Missing, unreadable or failing files are skipped with a log line, and with no key
            // loaded the session still proceeds, relying on password auth if a password was given.
            val defaultKeys = listOf("", "", "id_rsa")
            var keyLoaded = false
            for (keyName in defaultKeys) {
                val keyFile = File("$userHome/.ssh/$keyName")
                if (keyFile.exists() && keyFile.canRead()) {
                    try {
                        jsch.addIdentity(keyFile.absolutePath)
                        println("[SSH-KEY] Loaded: ${keyFile.absolutePath}")
                        keyLoaded = true
                        break
                    } catch (e: Exception) {
                        println("[SSH-KEY] Failed to load ${keyFile.absolutePath}: ${e.message}")
                    }
                }
            }
            if (!keyLoaded) {
                println("[SSH-KEY] No default keys found in $userHome/.ssh/")
            }
        }

        // getSession does not connect; acquireSession connects it with its own timeout.
        val session = jsch.getSession(username, host, port)

        // Password 인증 지원
        val password = ps.params["password"]
        // One password serves both password and keyboard-interactive auth through UserInfo, and
        // promptYesNo answers yes to every question JSch asks.
        if (password != null) {
            session.setPassword(password)
            // UserInfo: keyboard-interactive 인증 지원
            session.setUserInfo(object : UserInfo {
                override fun getPassphrase(): String? = null
                override fun getPassword(): String? = password
                override fun promptPassword(message: String?): Boolean = true
                override fun promptPassphrase(message: String?): Boolean = false
                override fun promptYesNo(message: String?): Boolean = true
                override fun showMessage(message: String?) {}
            })
        }

        // 호스트 키 검사 설정
        session.setConfig("StrictHostKeyChecking", "")
        // 인증 메서드 순서: publickey 우선, 실패 시 password fallback
        session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password")
        // SSH 호스트 키 알고리즘 (Ed25519/ECDSA 우선, RSA fallback)
        session.setConfig("server_host_key",
            "ssh-ed25519,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521," +
            "rsa-sha2-512,rsa-sha2-256")
        // The accepted public-key algorithms match the host-key list and leave out plain ssh-rsa,
        // so RSA keys sign with rsa-sha2-512 or rsa-sha2-256.
        session.setConfig("PubkeyAcceptedAlgorithms",
            "ssh-ed25519,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521," +
            "rsa-sha2-512,rsa-sha2-256")

        return session
    }

    /**
     * Cuts by char count. Example: with the default 512 000, a 600 000-char string becomes its
     * first 512 000 chars plus "\n... (truncated)", and a string of exactly 512 000 chars is
     * returned unchanged.
     */
    private fun truncate(s: String): String {
        return if (s.length > maxOutputBytes) {
            s.substring(0, maxOutputBytes) + "\n... (truncated)"
        } else s
    }

    /**
     * 스트림을 maxChars까지만 읽음. maxChars 초과분은 버림.
     * 읽기 실패 시 빈 문자열.
     */
    private fun readStreamCapped(stream: InputStream, maxChars: Int): String {
        // Any read error discards what was read so far and returns an empty string; use closes the
        // reader, and with it the stream, on every path.
        return try {
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { reader ->
                val sb = StringBuilder()
                val buf = CharArray(8192)
                while (true) {
                    val read = reader.read(buf)
                    // The cap is checked after a read, so once it is reached one more buffer is
                    // read and discarded before the loop stops; the rest of the stream is not
                    // drained.
                    if (read == -1 || sb.length >= maxChars) break
                    // Example: maxChars 10 000 with 8 192 chars held and 8 192 just read appends
                    // only 1 808.
                    val canAppend = minOf(read, maxChars - sb.length)
                    sb.append(buf, 0, canAppend)
                }
                // maxChars 도달 시 읽기 중단
                if (sb.length >= maxChars) {
                    sb.append("\n... (truncated)")
                }
                sb.toString()
            }
        } catch (_: Exception) { "" }
    }

    private fun elapsed(startedAt: Instant): Long {
        // Wall-clock milliseconds from startedAt to now, used as each output's durationMs.
        return Duration.between(startedAt, Instant.now()).toMillis()
    }

    /**
     * Start and end are both now, so the meta records a zero-length step rather than the real
     * start time.
     */
    private fun missing(stepId: String, param: String): ExecutionResult {
        return ExecutionResult.failure(
            ExecutionError(
                category = ErrorCategory.CONTRACT_VIOLATION,
                code = "MISSING_PARAM",
                message = "Missing required param: $param"
            ),
            ExecutionMeta.of(stepId, Instant.now(), Instant.now())
        )
    }

    /**
     * Like missing, the meta spans zero time; used for an unknown action.
     */
    private fun contractViolation(stepId: String, code: String, message: String): ExecutionResult {
        return ExecutionResult.failure(
            ExecutionError(
                category = ErrorCategory.CONTRACT_VIOLATION,
                code = code,
                message = message
            ),
            ExecutionMeta.of(stepId, Instant.now(), Instant.now())
        )
    }

    private fun runSsh(
        timeoutMs: Long,
        ps: ExecutionStep.PluginStep,
        host: String,
        port: Int,
        username: String,
        context: ExecutionContext,
        cmd: String
    ): Triple<Int, String, String> {
        // The step timeout is capped at 15 000 ms for connecting: 600 000 gives 15 000 and 5 000
        // stays 5 000. After capping, toInt cannot overflow.
        val connectTimeout = (timeoutMs).coerceAtMost(CONNECT_TIMEOUT_MS).toInt()
        val session = acquireSession(ps, host, port, username, connectTimeout)

        val channel = session.openChannel("exec") as ChannelExec
        try {
            channel.setCommand(cmd)
            // The streams are obtained before connect so that output arriving as soon as the
            // command starts goes into them.
            val stdoutStream = channel.inputStream
            val stderrStream = channel.errStream
            channel.connect()

            // OutputStreamer: outputDir 설정 시 파일 스트리밍, 아니면 readStreamCapped 폴백
            val outputDir = ps.params["_outputDir"]
            @Suppress("UNCHECKED_CAST")
            val onChunk = context.getResource("onOutputChunk") as Function1<Any?, Unit>?

            val stdoutFuture = CompletableFuture.supplyAsync {
                if (outputDir != null) {
                    val file = File(outputDir, "${ps.stepId}.stdout")
                    file.parentFile?.mkdirs()
                    val result = OutputStreamer.streamToFile(stdoutStream, file, onChunk = onChunk)
                    // 큰 출력은 파일에 저장, 작은 출력은 인라인으로 반환
                    if (result.totalBytes < 100_000L) {
                        val inlineContent = file.readText()
                        file.delete()  // 인라인이면 임시 파일 정리
                        inlineContent
                    } else {
                        // summary 반환 + 파일 경로 포함
                        "${result.summary}\n[fullOutputFile:${file.absolutePath}]"
                    }
                } else {
                    // 폴백: readStreamCapped (outputDir 미설정 시)
                    readStreamCapped(stdoutStream, maxOutputBytes)
                }
            }
            // stderr always uses the capped in-memory reader, even when outputDir is set.
            val stderrFuture = CompletableFuture.supplyAsync {
                readStreamCapped(stderrStream, maxOutputBytes)
            }

            // Wait with timeout for channel to close (not future)
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!channel.isClosed && System.currentTimeMillis() < deadline) {
                sessionPool[poolKey(ps, host, port, username)]?.lastUsedMs = System.currentTimeMillis()
                Thread.sleep(100)
            }

            // On timeout the channel is disconnected first, then each future gets up to one
            // second; a reader that does not finish in time gives an empty string for its stream.
            if (!channel.isClosed) {
                channel.disconnect()
                // When killed, stdoutFuture holds partial captured content
                val partialOut = try { stdoutFuture.get(1, TimeUnit.SECONDS) } catch (_: Exception) { "" }
                val partialErr = try { stderrFuture.get(1, TimeUnit.SECONDS) } catch (_: Exception) { "" }
                return Triple(-1, partialOut, partialErr)
            }

            // exitStatus is read only after the channel has closed; JSch reports -1 when no status
            // arrived, which executeCommand also treats as a timeout.
            val exitCode = channel.exitStatus
            // After close each reader gets up to five seconds; a TimeoutException here leaves
            // runSsh, and execute turns it into SSH_ERROR.
            val stdoutStr = stdoutFuture.get(5, TimeUnit.SECONDS)
            val stderrStr = stderrFuture.get(5, TimeUnit.SECONDS)

            return Triple(exitCode, stdoutStr, stderrStr)
        } finally {
            // Channel 닫기만. Session은 풀에서 재사용됨.
            try { channel.disconnect() } catch (_: Exception) {}
        }
    }
}
