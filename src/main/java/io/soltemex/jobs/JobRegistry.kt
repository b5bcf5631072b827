package io.soltemex.jobs

import java.util.Locale
import java.util.concurrent.CompletableFuture

/**
 * Job registry: the parked process handle + transcript tail live in
 * long-lived server memory, not in the creating turn. soltemex owns the facts
 * (running/ended, pid, port, tail, errors).
 */
object JobRegistry {
    /** Time after which a foreground command is promoted to a job ([JobManager.timeoutMillis]). */
    var promoteAfterMs: Long
        get() = JobManager.timeoutMillis
        set(value) { JobManager.timeoutMillis = value }

    var maxPerUser: Int
        get() = JobManager.maxRunningPerUser
        set(value) { JobManager.maxRunningPerUser = value }

    /** Durable backing; null = memory-only. */
    @Volatile
    var store: JobStore? = null
        private set

    fun setStore(value: JobStore?) {
        store = value
        JobManager.store = value?.let { JobStoreRepository(it) }
    }

    /** Called when a job has finished. */
    fun setOnFinished(listener: (JobRecord) -> Unit) { JobManager.onFinished = listener }

    /** Called when a job is adopted and starts running. */
    fun setOnStarted(listener: (JobRecord) -> Unit) { JobManager.onStarted = listener }

    /*
     * The live jobs are kept by [JobManager], which also receives the processes that
     * CommandExecutor promotes; this registry reads and drives the same jobs.
     */

    /**
     * "j-" plus the first 6 hex digits of a random UUID, e.g. "j-3f9a1c".
     */
    fun newId(): String = JobManager.newJobId()

    /** Park a process under a job id and start tailing. [captured] drains the process output;
     *  [onExitCleanup] runs after the job has finished. Returns the same record. */
    fun adopt(
        rec: JobRecord,
        process: Process,
        captured: CompletableFuture<String>,
        onExitCleanup: () -> Unit = {},
    ): JobRecord = JobManager.start(rec, process, captured, onExitCleanup)

    /** Appends output to a live job's tail, trimming it once it grows too large. */
    fun onOutput(id: String, chunk: String) = JobManager.appendOutput(id, chunk)

    fun tail(id: String): String = JobManager.readOutput(id)

    /** Latest percentage found near the end of the tail (e.g. "12%"); null
     *  when none appears or it is outside 0..100. */
    fun progressHint(id: String): Int? = JobManager.progressOf(id)

    fun get(id: String): JobRecord? = JobManager.find(id)

    /** Live and ended jobs of [userId], newest first. */
    fun list(userId: String?): List<JobRecord> = JobManager.jobsForSession(userId)

    fun runningIn(userId: String?): List<JobRecord> = JobManager.runningJobsFor(userId)

    /** Number of live jobs across all users. */
    fun runningTotal(): Int = JobManager.runningCount()

    /** Number of RUNNING jobs owned by [userId]. */
    fun runningCount(userId: String?): Int = JobManager.countRunning(userId)

    /** Snapshot of live (in-memory) records. */
    fun liveRecords(): List<JobRecord> = JobManager.runningJobs

    /** Mutate a job's record (live or persisted) without touching the
     *  process. Returns the updated record, or null when the job is unknown. */
    fun update(id: String, f: (JobRecord) -> JobRecord): JobRecord? = JobManager.updateJob(id, f)

    fun cancel(id: String): Boolean = JobManager.cancel(id)

    /** Cancel every live job of a session. */
    fun cancelSession(sessionId: String) = JobManager.cancelBySession(sessionId)

    /** Shutdown: marks each live job's record INTERRUPTED before killing its
     *  process tree, then leaves the live map empty. */
    fun shutdown() = JobManager.killAll()

    /** On startup, marks every job the store still lists as running as
     *  INTERRUPTED and returns the updated records. */
    fun markInterruptedOnStartup(): List<JobRecord> = JobManager.markInterrupted()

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
