package io.soltemex.jobs

import io.soltemex.util.ProcessTree
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Job registry: the parked process handle + transcript tail live in
 * long-lived server memory, not in the creating turn. soltemex owns the facts
 * (running/ended, pid, port, tail, errors).
 */
object JobRegistry {
    @Volatile
    var promoteAfterMs = 45_000L

    @Volatile
    var maxPerUser = 4

    /** Durable backing; null = memory-only. */
    @Volatile
    var store: JobStore? = null

    /** Called when a job has finished. */
    @Volatile
    var onFinished: (JobRecord) -> Unit = {}

    /** Called when a job is adopted and starts running. */
    @Volatile
    var onStarted: (JobRecord) -> Unit = {}

    private class Live(
        @Volatile var rec: JobRecord,
        val process: Process,
        val tail: StringBuilder = StringBuilder(),
        @Volatile var cancelled: Boolean = false,
    )

    private val live = ConcurrentHashMap<String, Live>()

    /** Recently ended jobs (removed from `live`), kept in memory. */
    private val recent: MutableMap<String, JobRecord> = Collections.synchronizedMap(
        object : LinkedHashMap<String, JobRecord>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JobRecord>) = size > 256
        },
    )

    private const val TAIL_MAX = 4000

    /**
     * "j-" plus the first 6 hex digits of a random UUID, e.g. "j-3f9a1c".
     */
    fun newId(): String = "j-" + UUID.randomUUID().toString().replace("-", "").take(6)

    /** Park a process under a job id and start tailing. [onExitCleanup] runs
     *  after the job has finished. Returns the same record. */
    fun adopt(
        rec: JobRecord,
        process: Process,
        captured: CompletableFuture<String>,
        onExitCleanup: () -> Unit = {},
    ): JobRecord {
        val lv = Live(rec, process)
        live[rec.id] = lv
        persist(rec)
        println("[JOB] ${rec.id} RUNNING (${rec.kind}) pid=${process.pid()} — ${rec.name}")
        // A throwing listener must not stop the exit handler below from being registered.
        runCatching { onStarted(rec) }
        process.onExit().thenAccept { p ->
            val exit = p.exitValue()
            val finalStatus = when {
                // The cancel flag is checked before the exit code because a killed process usually
                // exits non-zero and would otherwise be reported as FAILED.
                lv.cancelled -> JobStatus.KILLED
                exit == 0 -> JobStatus.EXITED
                else -> JobStatus.FAILED
            }
            val tailText = synchronized(lv.tail) { lv.tail.toString() }.takeLast(TAIL_MAX)
            val done = lv.rec.copy(
                status = finalStatus,
                exitCode = exit,
                endedAt = System.currentTimeMillis(),
                tail = tailText,
            )
            // recent is filled before live.remove below, so get() and tail() find the job in one
            // map or the other throughout the handoff.
            recent[rec.id] = done
            lv.rec = done
            persist(done)
            println("[JOB] ${rec.id} ${finalStatus.name} exit=$exit")
            try { captured.complete(tailText) } catch (_: Exception) {}
            runCatching { onFinished(done) }
            live.remove(rec.id)
            onExitCleanup()
        }
        return rec
    }

    /** Appends output to a live job's tail, trimming it once it grows too large. */
    fun onOutput(id: String, chunk: String) {
        val lv = live[id] ?: return
        synchronized(lv.tail) {
            lv.tail.append(chunk)
            if (lv.tail.length > TAIL_MAX * 2) {
                // The tail grows to twice TAIL_MAX before it is trimmed back to the last TAIL_MAX
                // chars, so deletes happen rarely. For example, 8001 chars loses its first 4001.
                lv.tail.delete(0, lv.tail.length - TAIL_MAX)
            }
        }
    }

    fun tail(id: String): String {
        val lv = live[id]
        if (lv != null) return clean(synchronized(lv.tail) { lv.tail.toString() }.takeLast(TAIL_MAX))
        return clean((recent[id] ?: store?.find(id))?.tail ?: "")
    }

    // Removes lines starting with the `@@CWD@@` marker.
    private fun clean(s: String) = if (s.contains("@@CWD@@")) {
        s.lines().filterNot { it.trimStart().startsWith("@@CWD@@") }.joinToString("\n")
    } else s

    /** Latest percentage found near the end of the tail (e.g. "12%"); null
     *  when none appears or it is outside 0..100. */
    fun progressHint(id: String): Int? {
        val t = tail(id).takeLast(600)
        // Only the integer part counts: "45.7%" gives 45, and "150%" gives null.
        val m = Regex("""(\d{1,3})(?:\.\d+)?%""").findAll(t).lastOrNull() ?: return null
        return m.groupValues[1].toIntOrNull()?.takeIf { it in 0..100 }
    }

    fun get(id: String): JobRecord? = live[id]?.let { it.rec } ?: recent[id] ?: store?.find(id)

    /** Live and ended jobs of [userId], newest first. */
    fun list(userId: String?): List<JobRecord> {
        val running = live.values.map { it.rec }.filter { it.userId == userId }
        val ended = userId?.let { u -> store?.byUser(u) }
            ?: synchronized(recent) { recent.values.filter { it.userId == userId } }
        // The store may also hold running jobs, so those already taken from live are dropped by
        // id.
        return (running + ended.filter { e -> running.none { it.id == e.id } })
            .sortedByDescending { it.startedAt }
    }

    fun runningIn(userId: String?): List<JobRecord> =
        live.values.map { it.rec }.filter { it.userId == userId && it.status == JobStatus.RUNNING }

    /** Number of live jobs across all users. */
    fun runningTotal(): Int = live.size

    /** Number of RUNNING jobs owned by [userId]. */
    fun runningCount(userId: String?): Int {
        var n = 0
        for (e in live.values) if (e.rec.userId == userId && e.rec.status == JobStatus.RUNNING) n++
        return n
    }

    /** Snapshot of live (in-memory) records. */
    fun liveRecords(): List<JobRecord> = live.values.map { it.rec }

    /** Mutate a job's record (live or persisted) without touching the
     *  process. Returns the updated record, or null when the job is unknown. */
    fun update(id: String, f: (JobRecord) -> JobRecord): JobRecord? {
        val lv = live[id]
        if (lv != null) {
            lv.rec = f(lv.rec)
            persist(lv.rec)
            return lv.rec
        }
        // Ended jobs are read from and written to the store only. With no store this returns null
        // even when recent holds the job.
        val stored = store?.find(id) ?: return null
        val nu = f(stored)
        persist(nu)
        return nu
    }

    fun cancel(id: String): Boolean {
        val lv = live[id] ?: return false
        // The flag is set before the kill so the exit handler already sees it when the process
        // ends. Returns false for a job that has ended or is unknown.
        lv.cancelled = true
        // Kill the whole descendant tree, not just the top process.
        return ProcessTree.kill(lv.process)
    }

    /** Cancel every live job of a session. */
    fun cancelSession(sessionId: String) {
        live.values.filter { it.rec.sessionId == sessionId }.forEach { cancel(it.rec.id) }
    }

    /** Shutdown: marks each live job's record INTERRUPTED before killing its
     *  process tree, then leaves the live map empty. */
    fun shutdown() {
        live.values.toList().forEach { lv ->
            lv.rec = lv.rec.copy(
                status = JobStatus.INTERRUPTED,
                endedAt = System.currentTimeMillis(),
                tail = tail(lv.rec.id),
            )
            persist(lv.rec)
            runCatching { ProcessTree.kill(lv.process, 1000L) }
        }
        live.clear()
    }

    /** On startup, marks every job the store still lists as running as
     *  INTERRUPTED and returns the updated records. */
    fun markInterruptedOnStartup(): List<JobRecord> {
        val stale = store?.running().orEmpty()
        return stale.map { r ->
            val nu = r.copy(status = JobStatus.INTERRUPTED, endedAt = r.endedAt ?: System.currentTimeMillis())
            persist(nu)
            nu
        }
    }

    private fun persist(r: JobRecord) {
        // Failures are logged and swallowed, so a store error never interrupts adopting, finishing
        // or updating a job.
        runCatching { store?.save(r) }.onFailure { println("[JOB] persist failed: ${it.message}") }
    }

    /** Job-state block for the system prompt: the user's running jobs,
     *  marked as this or another session. Empty when nothing runs. */
    fun promptBlock(userId: String?, sessionId: String?): String {
        val running = runningIn(userId)
        if (running.isEmpty()) return ""
        val sb = StringBuilder()
        sb.append("# RUNNING JOBS (background — facts from soltemex, not guesses)\n")
        for (r in running) {
            // Integer division: 119 s shows as 1m.
            val mins = (System.currentTimeMillis() - r.startedAt) / 60_000
            val pct = progressHint(r.id)?.let { " $it%," } ?: ""
            val scope = if (r.sessionId == sessionId) "this session" else "other session"
            sb.append("${r.id} ($scope) ${r.kind.name.lowercase(Locale.ROOT)} \"${r.name}\" —$pct ${mins}m running")
            r.port?.let { sb.append(", port $it") }
            r.resumeNote?.let { sb.append(", then: \"${it.take(120)}\"") }
            sb.append('\n')
            // Only the last non-blank output line, capped at 160 chars.
            tail(r.id).trimEnd().lines().lastOrNull { it.isNotBlank() }
                ?.take(160)?.let { sb.append("   last output: $it\n") }
        }
        // Drops the trailing newline of the last entry.
        return sb.toString().trimEnd()
    }

    /** Status lines for a session's RUNNING jobs: elapsed time and the last
     *  output line. Null when the session has no running jobs. */
    fun truthBlock(userId: String?, sessionId: String?, ko: Boolean): String? {
        val running = runningIn(userId).filter { it.sessionId == sessionId }
        if (running.isEmpty()) return null
        return running.joinToString("\n") { r ->
            val elapsed = (System.currentTimeMillis() - r.startedAt) / 60_000
            val last = tail(r.id).trimEnd().lines().lastOrNull { it.isNotBlank() }?.take(160)
                ?: if (ko) "(출력 없음)" else "(no output)"
            if (ko) "- 잡 ${r.id}: \"${r.name}\" — 실행 ${elapsed}분째입니다. 마지막 로그:\n  $last"
            else "- job ${r.id} \"${r.name}\" — running ${elapsed}m. Last log line:\n  $last"
        }
    }

}
