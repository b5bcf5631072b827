package io.soltemex.util

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 부모 프로세스 + 자식 프로세스들을 종료하는 kill 프리미티브.
 *
 * 구현 전략:
 *  1) Windows: `taskkill /T /F /PID pid` 로 트리 일괄 종료.
 *  2) Unix (setsid 사용 가능 시): 프로세스 그룹에 TERM, grace 후에도 남아 있으면 KILL.
 *  3) `handle.descendants()` 를 역순으로 하나씩 destroyForcibly.
 *  4) `handle.destroyForcibly()` 로 부모 강제 종료.
 */
object ProcessTree {

    private val isWindows: Boolean =
        (System.getProperty("os.name") ?: "").lowercase().contains("win")

    /** Unix 전용: setsid(1) 바이너리 위치. Windows 또는 없으면 null. */
    val setsid: String? by lazy {
        if (isWindows) null
        else listOf("/usr/bin/setsid", "/bin/setsid").firstOrNull { File(it).canExecute() }
    }

    /**
     * Process 를 graceful→forcible 로 죽인다. 자식 포함.
     *
     * @param graceMs 종료 대기 시간 (기본 2초)
     * @return true = 부모 종료 확인, false = 잔존 감지
     */
    fun kill(process: Process, graceMs: Long = 2000L): Boolean =
        kill(process.toHandle(), graceMs)

    fun kill(handle: ProcessHandle, graceMs: Long = 2000L): Boolean {
        // An already dead handle returns true without scanning its descendants.
        if (!handle.isAlive) return true
        val pid = handle.pid()

        // 1) Windows: taskkill /T /F → 트리 일괄
        runCatching {
            if (isWindows) {
                val p = ProcessBuilder("taskkill", "/T", "/F", "/PID", pid.toString())
                    .redirectErrorStream(true)
                    .start()
                // Draining output keeps taskkill from stalling on a full pipe.
                p.inputStream.readAllBytes()   // 블록 방지 소비
                p.waitFor(10, TimeUnit.SECONDS)
                // This leaves only the lambda, so steps 3–5 still run. Step 2 is skipped because
                // setsid is null on Windows.
                return@runCatching
            }
        }

        // 2) Unix: setsid 가 있으면 프로세스 그룹(-pid) 에 TERM 전파
        runCatching {
            if (setsid != null) {
                // "--" keeps "-pid" from being read as an option. The negative id targets the
                // process group whose id equals pid.
                val killTerm = ProcessBuilder("kill", "-TERM", "--", "-$pid")
                    .start()
                killTerm.waitFor(5, TimeUnit.SECONDS)
                // grace 안에 종료되지 않으면 KILL
                val stillRunning = runCatching {
                    // A timeout or any other failure from get counts as still running.
                    handle.onExit().get(graceMs, TimeUnit.MILLISECONDS)
                }.isFailure
                if (stillRunning) {
                    ProcessBuilder("kill", "-KILL", "--", "-$pid")
                        .start().waitFor(5, TimeUnit.SECONDS)
                }
            }
        }

        // 3) descendants() 스캔 — 남은 자식들 역순으로 강제 종료
        runCatching {
            handle.descendants().toList().reversed().forEach { it.destroyForcibly() }
        }

        // 4) 부모 강제
        handle.destroyForcibly()

        // 5) 최종 확인 (짧은 대기)
        return runCatching { handle.onExit().get(graceMs, TimeUnit.MILLISECONDS); true }
            .getOrElse { !handle.isAlive }
    }
}
