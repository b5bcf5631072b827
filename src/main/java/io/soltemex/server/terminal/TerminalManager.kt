/*
 * Keeps a pool of PTY shells in a concurrent map under keys of the form "sessionId:terminalId", so
 * one session can hold several terminals. getOrCreate reuses a live entry and refreshes its
 * activity time. Otherwise it closes the dead entry, writes shell startup files into the working
 * directory, picks a shell, builds the environment and starts the PTY wrapped in a
 * TerminalSession. get, close, closeSession, cleanupIdle and closeAll take entries out of the map
 * and close their PTYs. Idle expiry is measured against each session's lastActiveAt.
 */
package io.soltemex.server.terminal

import com.pty4j.PtyProcessBuilder
import io.soltemex.util.ChildEnv
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * TerminalManager - 터미널 세션 풀
 *
 * session → Terminal(PTY) 매핑
 * 비활성 세션 정리 (30분)
 */
class TerminalManager {

    /**
     * Keys are "sessionId:terminalId", for example "s1:main". Values may hold exited processes
     * until get, getOrCreate or cleanupIdle finds them dead.
     */
    private val terminals = ConcurrentHashMap<String, TerminalSession>()

    companion object {
        // 30 × 60 × 1000 = 1,800,000 ms, which cleanupIdle compares against the time since
        // lastActiveAt.
        const val IDLE_TIMEOUT_MS = 30 * 60 * 1000L  // 30분
        const val DEFAULT_COLS = 120
        const val DEFAULT_ROWS = 30
    }

    /**
     * 세션에 대한 터미널 획득 (없으면 생성)
     */
    fun getOrCreate(
        sessionId: String,
        terminalId: String = "main",
        workingDir: Path,
        cols: Int? = null,
        rows: Int? = null,
        /** The session's command environment, set over the sandbox's. */
        commandEnv: Map<String, String> = emptyMap()
    ): TerminalSession {
        val key = "$sessionId:$terminalId"
        val existing = terminals[key]
        // The entry is reused only while its process is alive, and touch resets its idle clock so
        // cleanupIdle will not expire it.
        if (existing != null && existing.isAlive()) {
            existing.touch()
            return existing
        }
        // 죽은 PTY 는 닫고 map에서 제거
        if (existing != null) {
            // The dead session is closed before it is removed, so a replacement can be stored
            // under the same key below.
            existing.close()
            terminals.remove(key)
        }

        // .bashrc 자동 생성 (sandbox 환경 안내 + prompt)
        createSandboxBashrc(workingDir)

        val shell = detectShell()
        // Map plus gives the right operand precedence on equal keys, so commandEnv can override
        // HOME, PWD or TERM set by buildSandboxEnv.
        val env = buildSandboxEnv(workingDir) + commandEnv

        // Out-of-range or missing sizes fall back to the defaults. For example, cols = 10 gives
        // 120, cols = 300 stays 300, and rows = 250 gives 30.
        val actualCols = if (cols != null && cols in 20..500) cols else DEFAULT_COLS
        val actualRows = if (rows != null && rows in 5..200) rows else DEFAULT_ROWS

        // The shell runs as a login shell, so it reads .profile, which sources the .bashrc written
        // above. It runs in interactive mode, so the prompt and functions are active.
        val ptyProcess = PtyProcessBuilder()
            .setCommand(arrayOf(shell, "--login", "-i"))
            .setDirectory(workingDir.toString())
            .setEnvironment(env)
            .setInitialColumns(actualCols)
            .setInitialRows(actualRows)
            .setConsole(false)
            .start()

        val session = TerminalSession(
            sessionId = sessionId,
            process = ptyProcess,
            workingDir = workingDir,
            history = TerminalHistory()
        )
        terminals[key] = session
        println("[TERMINAL] Created PTY for $key (shell=$shell, cwd=$workingDir)")
        return session
    }

    /**
     * 터미널 획득 (없으면 null)
     */
    fun get(sessionId: String, terminalId: String = "main"): TerminalSession? {
        val key = "$sessionId:$terminalId"
        val session = terminals[key] ?: return null
        // A dead entry is closed and removed here, so callers only ever receive a live session or
        // null.
        if (!session.isAlive()) {
            session.close()
            terminals.remove(key)
            return null
        }
        return session
    }

    /**
     * 터미널 닫기
     */
    fun close(sessionId: String, terminalId: String = "main") {
        val key = "$sessionId:$terminalId"
        // remove returns null for an unknown key, making repeated close calls no-ops.
        val session = terminals.remove(key) ?: return
        session.close()
        println("[TERMINAL] Closed PTY for $key")
    }

    /**
     * 세션 전체 터미널 닫기 (세션 삭제 시)
     */
    fun closeSession(sessionId: String) {
        val prefix = "$sessionId:"
        // The matching keys are copied into a list first, so removal does not run while iterating
        // the live key view.
        val toRemove = terminals.keys.filter { it.startsWith(prefix) }
        toRemove.forEach { key ->
            terminals.remove(key)?.close()
        }
        if (toRemove.isNotEmpty()) {
            println("[TERMINAL] Closed ${toRemove.size} terminals for session $sessionId")
        }
    }

    /**
     * 비활성 세션 정리 — 죽은 PTY 와 idle 만료 PTY 를 close 하고 map에서 제거.
     */
    fun cleanupIdle() {
        val now = System.currentTimeMillis()
        // An entry expires if its process has exited or it was last touched over 30 minutes ago.
        // For example, now − lastActiveAt = 1,900,000 ms exceeds 1,800,000 ms.
        val expired = terminals.entries.filter { (_, session) ->
            !session.isAlive() || (now - session.lastActiveAt > IDLE_TIMEOUT_MS)
        }
        expired.forEach { (key, session) ->
            session.close()
            terminals.remove(key)
            println("[TERMINAL] Cleaned up idle terminal: $key")
        }
    }

    /**
     * 활성 터미널 수
     */
    fun activeCount(): Int = terminals.count { it.value.isAlive() }

    /**
     * 모든 터미널 종료 (서버 종료 시)
     */
    fun closeAll() {
        // Every session is closed first, then the map is emptied in one step.
        terminals.values.forEach { it.close() }
        terminals.clear()
    }

    // --- Internal ---

    private fun detectShell(): String {
        // 1. SOLTEMEX_SHELL_EXECUTABLE 환경변수
        val envShell = System.getenv("SOLTEMEX_SHELL_EXECUTABLE")
        // The override is used only if it names an existing file; otherwise the candidate list is
        // searched in order.
        if (!envShell.isNullOrBlank() && File(envShell).exists()) {
            return envShell
        }

        // 2. 기본 쉘 후보
        val candidates = listOf("/bin/bash", "/bin/sh", "/bin/zsh")
        for (shell in candidates) {
            if (File(shell).exists()) return shell
        }

        return "/bin/sh"  // fallback
    }

    private fun createSandboxBashrc(workingDir: Path) {
        // .profile: bash --login 이 .bash_profile/.bash_login/.profile 중 첫 번째만 읽음
        // 대부분 리눅스에 .bash_profile 없으므로 .profile에 .bashrc source 넣어야 작동
        val profilePath = workingDir.resolve(".profile").toFile()
        if (!profilePath.exists()) {
            profilePath.writeText("[ -f ~/.bashrc ] && . ~/.bashrc\n")
        }
        val bashrcPath = workingDir.resolve(".bashrc").toFile()
        // Because .bashrc is never rewritten, changes to the template below only reach working
        // directories that have no .bashrc yet.
        if (bashrcPath.exists()) return  // 사용자 커스텀 보존

        // Windows 경로 → Unix 경로 변환 (cd guard용)
        val rawPath = workingDir.toAbsolutePath().toString()
        // A drive-letter path is rewritten for the shell. For example, C:\work\box becomes
        // /c/work/box; any other path is kept as is.
        val sandboxRoot = if (rawPath.length >= 2 && rawPath[1] == ':') {
            "/${rawPath[0].lowercaseChar()}${rawPath.substring(2).replace('\\', '/')}"
        } else {
            rawPath
        }

        bashrcPath.writeText("""
            # soltemex sandbox shell — 자동 생성, 수정하지 마세요
            export SANDBOX_ROOT="$sandboxRoot"

            # cd 제한: sandbox 밖 이동 차단
            cd() {
                builtin cd "${'$'}@" 2>/dev/null || { echo "cd: ${'$'}1: No such file or directory" >&2; return 1; }
                case "${'$'}(pwd -P)/" in
                    "${'$'}SANDBOX_ROOT"/*)
                        ;;
                    *)
                        builtin cd "${'$'}SANDBOX_ROOT"
                        echo -e "\033[1;33m⚠ Cannot leave sandbox. Returned to sandbox root.\033[0m" >&2
                        ;;
                esac
            }
            export -f cd

            # 프롬프트
            PS1='\[\033[1;36m\]soltemex\[\033[0m\]:\[\033[1;34m\]\w\[\033[0m\]${'$'} '

            # wed (soltemex editor) — 프론트엔드 텍스트 에디터 연동
            wed() {
                if [ -z "${'$'}1" ]; then
                    # 인자 없음: sandbox root 열기
                    printf '\033]7723;EDIT_DIR;.\007'
                    return 0
                fi
                local filepath
                filepath=${'$'}(realpath -m "${'$'}1" 2>/dev/null || echo "${'$'}1")
                local relpath="${'$'}{filepath#${'$'}HOME/}"
                if [ -d "${'$'}filepath" ]; then
                    # 디렉토리: 폴더 열기
                    printf '\033]7723;EDIT_DIR;%s\007' "${'$'}relpath"
                else
                    # 파일: 에디터에서 열기
                    printf '\033]7723;EDIT;%s\007' "${'$'}relpath"
                fi
            }
        """.trimIndent() + "\n")
    }

    private fun buildSandboxEnv(workingDir: Path): Map<String, String> {
        val env = mutableMapOf<String, String>()
        // The server's whole environment is copied, then scrubbed, before the overrides below.
        env.putAll(System.getenv())
        // 자식 프로세스에 넘기지 않을 환경변수 제거
        ChildEnv.scrub(env)

        // sandbox override
        env["HOME"] = workingDir.toString()
        // HOME points at the working directory, which is why ~/.bashrc in .profile and the HOME
        // prefix stripped in wed both refer to the sandbox.
        env["PWD"] = workingDir.toString()
        env["TERM"] = "xterm-256color"

        return env
    }
}
