package io.soltemex.server.terminal

import com.pty4j.PtyProcess
import com.pty4j.WinSize
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

/**
 * TerminalSession - 단일 PTY 터미널 세션
 *
 * 1 session = 1 terminal (기본)
 * multi-terminal 가능 (terminalId로 구분)
 */
class TerminalSession(
    val sessionId: String,
    private val process: PtyProcess,
    val workingDir: Path,
    val history: TerminalHistory
) {
    /**
     * This changes only through touch(), and cleanupIdle compares it against the idle timeout.
     */
    var lastActiveAt: Long = System.currentTimeMillis()
        private set

    private val lock = Any()
    // beforeFirstAttach: 첫 attach 전에 fire한 출력은 여기에 buffered
    private val beforeFirstAttach = StringBuilder()
    // 단일 listener (one-attach-at-a-time 정책) — null이면 detached
    @Volatile private var listener: ((String) -> Unit)? = null
    @Volatile private var exitListener: (() -> Unit)? = null
    @Volatile var attachedBefore: Boolean = false
        private set

    /**
     * The pump starts in the constructor, so output produced before any attach is captured. As a
     * daemon thread, it does not keep the JVM alive.
     */
    private val pump: Thread = Thread({
        try {
            val reader = process.inputStream.reader(Charsets.UTF_8)
            val buf = CharArray(4096)
            while (true) {
                val n = reader.read(buf)
                // A read of -1 means the PTY output ended. The loop stops and the exit listener
                // fires.
                if (n <= 0) break
                val out = String(buf, 0, n)
                history.append(out)
                // The listener runs under the lock, so attach cannot slip its buffer dump in
                // between live chunks. A slow listener stalls reading.
                synchronized(lock) {
                    val l = listener
                    if (l != null) l(out)
                    else if (!attachedBefore) beforeFirstAttach.append(out)
                    // 첫 attach가 한 번이라도 있었으면 detached 동안 출력 버림 (history엔 보존)
                }
            }
        } catch (e: Exception) {
            println("[TERMINAL] pump stopped: $sessionId — ${e::class.simpleName}: ${e.message}")
        }
        println("[TERMINAL] pump ended: $sessionId (alive=${process.isAlive})")
        // This is null when detached, so a session that exits while detached notifies nobody.
        exitListener?.invoke()
    }, "pty-pump-$sessionId").apply {
        isDaemon = true
        start()
    }

    /**
     * 출력 콜백 등록. 등록 시 beforeFirstAttach 버퍼 dump.
     * 새 콜백이 attach되면 기존 listener는 교체됨 (one-attach 정책).
     */
    fun attach(onOutput: (String) -> Unit, onExit: () -> Unit) {
        // The buffer is dumped before the listener is set, all under the lock, so the earliest
        // output arrives first.
        synchronized(lock) {
            if (beforeFirstAttach.isNotEmpty()) {
                val s = beforeFirstAttach.toString()
                onOutput(s)
                beforeFirstAttach.setLength(0)
            }
            listener = onOutput
            exitListener = onExit
        }
    }

    /**
     * 지정된 콜백이 현재 attached된 경우만 detach (race-safe — 새 attach가 끼어든 경우 보호).
     */
    fun detach(onOutput: (String) -> Unit) {
        synchronized(lock) {
            // Comparing by identity means a late detach from a replaced connection does not clear
            // the newer listener.
            if (listener === onOutput) {
                listener = null
                exitListener = null
            }
            // This is set even when no listener matched. After any detach, output is no longer
            // buffered.
            attachedBefore = true
        }
    }

    fun getInputStream(): InputStream = process.inputStream
    fun getOutputStream(): OutputStream = process.outputStream

    /**
     * 터미널에 입력 전송
     */
    fun write(data: String) {
        // Input to a dead PTY is dropped silently, and touch() runs only after a successful flush.
        if (!isAlive()) return
        try {
            val bytes = data.toByteArray(Charsets.UTF_8)
            getOutputStream().write(bytes)
            getOutputStream().flush()
            touch()
        } catch (_: Exception) {
            // PTY closed
        }
    }

    /**
     * 터미널에 바이너리 입력
     */
    fun write(data: ByteArray) {
        if (!isAlive()) return
        try {
            getOutputStream().write(data)
            getOutputStream().flush()
            touch()
        } catch (_: Exception) {}
    }

    /**
     * 터미널 리사이즈
     */
    fun resize(cols: Int, rows: Int) {
        if (!isAlive()) return
        try {
            // Unlike getOrCreate, no range clamp is applied here.
            process.winSize = WinSize(cols, rows)
        } catch (_: Exception) {}
    }

    fun isAlive(): Boolean = process.isAlive

    fun touch() {
        lastActiveAt = System.currentTimeMillis()
    }

    fun close() {
        try {
            if (process.isAlive) {
                process.destroyForcibly()
            }
        } catch (_: Exception) {}
    }
}
