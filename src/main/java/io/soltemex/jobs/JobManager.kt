package io.soltemex.jobs

import io.soltemex.util.ProcessTree
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * JobManager — tracks the background jobs of the running soltemex instance.
 *
 * A job wraps an OS process that is watched in the background until it exits.
 * Every state change (start, finish, cancel) is recorded here and persisted through [store].
 */
object JobManager {

    /** Job timeout in milliseconds. */
    @Volatile
    var timeoutMillis: Long = 45_000L

    /** Per-user limit on running jobs. */
    @Volatile
    var maxRunningPerUser: Int = 4

    /** Optional persistent store for job records. */
    @Volatile
    var store: JobRepository? = null

    /** Fired when a job starts / finishes. */
    @Volatile
    var onStarted: (JobRecordData) -> Unit = {}

    @Volatile
    var onFinished: (JobRecordData) -> Unit = {}

    private class RunningJob(
        @Volatile var job: JobRecordData,
        val process: Process,
        val output: StringBuilder = StringBuilder(),
        @Volatile var cancelled: Boolean = false
    )

    private val running = ConcurrentHashMap<String, RunningJob>()

    /** Bounded cache (200 entries) of recently finished jobs. */
    private val recent = Collections.synchronizedMap(object : LinkedHashMap<String, JobRecordData>() {
        /**
         * Insertion order, so once the 201st entry is put the oldest finished job is dropped.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JobRecordData>?): Boolean = size > 200
    })

    /** Length of the output tail that is kept in memory and stored once a job ends. */
    private const val OUTPUT_TAIL_CHARS = 4000

    /**
     * "j-" plus the first 6 hex chars of a random UUID, e.g. "j-3f9a1c".
     */
    fun newJobId(): String = "j-" + UUID.randomUUID().toString().replace("-", "").take(6)

    fun runningCount(): Int = running.size

    val runningJobs: List<JobRecordData> get() = running.values.map { it.job }

    /** Count of a user's RUNNING jobs (across sessions). */
    fun countRunning(userId: String?): Int =
        running.values.count { it.job.userId == userId && it.job.status == JobStatusEnum.RUNNING }

    /** Running jobs belonging to a user (cross-session). */
    fun runningJobsFor(userId: String?): List<JobRecordData> =
        runningJobs.filter { it.userId == userId && it.status == JobStatusEnum.RUNNING }

    /** Mutate a job's record. Returns the updated job. */
    fun updateJob(id: String, transform: (JobRecordData) -> JobRecordData): JobRecordData? {
        // The running registry is checked first, then the store. A job held only in recent gives
        // null.
        running[id]?.let { rj ->
            rj.job = transform(rj.job)
            persist(rj.job)
            return rj.job
        }
        store?.findById(id)?.let { job ->
            val updated = transform(job)
            persist(updated)
            return updated
        }
        return null
    }

    /**
     * Register a process that is already running (or about to) and watch it in the
     * background. [future] is the consumer that drains stdout into this record; it
     * completes when the stream ends, and its result becomes the job output.
     */
    fun start(job: JobRecordData, process: Process, future: CompletableFuture<String>, onExit: () -> Unit = {}): JobRecordData {
        val rj = RunningJob(job, process)
        // Registered before anything else, so output appended by the consumer is not dropped.
        running[job.id] = rj
        persist(job)
        println("[JOB] ${job.id} RUNNING (${job.kind}) pid=${process.pid()} — ${job.name}")
        // A failing listener cannot stop the job from being tracked.
        runCatching { onStarted(job) }
        process.onExit().thenAccept { p ->
            // Each step is guarded so that a failure cannot leave a finished job recorded as RUNNING.
            val output = runCatching { future.get(10, TimeUnit.SECONDS) }.getOrNull()
            runCatching { onExit() }
            val code = runCatching { p.exitValue() }.getOrNull()
            val status = when {
                // Checked before the exit code, so a job killed by cancel() is recorded as
                // CANCELLED rather than FAILED, even though the kill gives a nonzero code.
                rj.cancelled -> JobStatusEnum.CANCELLED
                code == 0 -> JobStatusEnum.SUCCEEDED
                else -> JobStatusEnum.FAILED
            }
            // When the stdout consumer timed out or failed, the output gathered through
            // appendOutput is used instead.
            val text = output ?: synchronized(rj.output) { rj.output.toString() }
            // Marker lines are removed before the cut, so the stored tail holds up to 4000 chars
            // of user-facing text.
            val tail = text.stripCwdLines().takeLast(OUTPUT_TAIL_CHARS)
            val finished = rj.job.copy(status = status, exitCode = code, endedAt = System.currentTimeMillis(), tail = tail)
            rj.job = finished
            // Added to recent before leaving running, so find() and readOutput() still see the job
            // between the two steps.
            recent[job.id] = finished
            running.remove(job.id)
            persist(finished)
            val sec = (finished.endedAt!! - finished.startedAt) / 1000
            println("[JOB] ${finished.id} ${finished.status} exit=$code (${sec}s) — ${finished.name}")
            runCatching { onFinished(finished) }.onFailure { println("[JOB] onFinished failed: ${it.message}") }
        }
        return job
    }

    /** Append to a running job's captured output (kept in memory only). */
    fun appendOutput(id: String, text: String) {
        running[id]?.let {
            synchronized(it.output) {
                it.output.append(text)
                // Keep the in-memory buffer bounded; the tail is what gets persisted on finish.
                if (it.output.length > OUTPUT_TAIL_CHARS * 2) {
                    // The buffer is trimmed only once it passes twice the tail size, and then back
                    // down to the tail. For example, at 8001 chars the first 4001 are dropped,
                    // leaving 4000.
                    it.output.delete(0, it.output.length - OUTPUT_TAIL_CHARS)
                }
            }
        }
    }

    /** Latest output of a tracked job (running: live tail; finished: stored tail). @@CWD@@ plumbing line excluded. */
    fun readOutput(id: String): String {
        running[id]?.let {
            synchronized(it.output) { return it.output.toString().takeLast(OUTPUT_TAIL_CHARS).stripCwdLines() }
        }
        return (recent[id] ?: store?.findById(id))?.tail.orEmpty().stripCwdLines()
    }

    /** Strip the internal @@CWD@@ marker lines from user-facing output. */
    private fun String.stripCwdLines(): String {
        if (!contains("@@CWD@@")) return this
        // lines() also splits on "\r\n", and the result is rejoined with "\n".
        return lines().filterNot { it.trimStart().startsWith("@@CWD@@") }.joinToString("\n")
    }

    /** Parse "NN%" progress from a job's output (job-reported, not an estimate). null if no marker yet. */
    fun progressOf(id: String): Int? {
        // Only the final 600 chars are scanned for a marker.
        val output = readOutput(id).takeLast(600)
        // Only the last match counts. "42.5%" gives 42, and a last value above 100 gives null even
        // if an earlier marker was valid.
        val m = Regex("""(\d{1,3})(?:\.\d+)?%""").findAll(output).lastOrNull() ?: return null
        return m.groupValues[1].toIntOrNull()?.takeIf { it in 0..100 }
    }

    fun find(id: String): JobRecordData? = running[id]?.job ?: recent[id] ?: store?.findById(id)

    /**
     * A user's jobs for display — the running ones plus that user's stored (or recently finished) runs,
     * newest first. Another user's jobs are never listed.
     */
    fun jobsForSession(userId: String?): List<JobRecordData> {
        val live = runningJobs.filter { it.userId == userId }
        // With a store and a non-null user, the store listing is used. Otherwise the recent cache
        // is filtered, under its lock, because iterating a synchronizedMap needs it.
        val persisted = (userId?.let { store?.listByUser(it) }
            ?: synchronized(recent) { recent.values.filter { it.userId == userId } })
        val known = live.map { it.id }.toSet()
        // A live record replaces a persisted copy with the same id.
        val merged = live + persisted.filter { it.id !in known }
        return merged.sortedByDescending { it.startedAt }
    }

    /**
     * Stop a job: marks it cancelled and kills its process tree.
     * Returns false for a job that is not running.
     */
    fun cancel(id: String): Boolean {
        val rj = running[id] ?: return false
        // Set before the kill so the exit handler sees it when the process ends.
        rj.cancelled = true
        return ProcessTree.kill(rj.process)
    }

    /** Cancel every running job of the given session. */
    fun cancelBySession(sessionId: String) {
        running.values
            .filter { it.job.sessionId == sessionId }
            .forEach { cancel(it.job.id) }
    }

    /**
     * Kill everything: each running job is marked INTERRUPTED and its process tree killed,
     * then the registry is cleared. Best-effort.
     */
    fun killAll() {
        running.values.toList().forEach {
            // The tail is read while the job is still in running, so it comes from the live
            // buffer.
            it.job = it.job.copy(status = JobStatusEnum.INTERRUPTED, endedAt = System.currentTimeMillis(), tail = readOutput(it.job.id))
            persist(it.job)
            runCatching { ProcessTree.kill(it.process, 1000) }
        }
        running.clear()
    }

    /**
     * Startup reconciliation: the jobs listed by the store are marked INTERRUPTED (keeping an
     * existing end time) and saved; they are not relaunched.
     */
    fun markInterrupted(): List<JobRecordData> {
        // Without a store there is nothing to reconcile.
        val orphaned = store?.listAll() ?: emptyList()
        return orphaned.map { job ->
            val interrupted = job.copy(status = JobStatusEnum.INTERRUPTED, endedAt = job.endedAt ?: System.currentTimeMillis())
            persist(interrupted)
            interrupted
        }
    }

    private fun persist(job: JobRecordData) {
        // A missing store makes this a no-op. Save failures are only logged, so they never break a
        // job transition.
        runCatching { store?.save(job) }.onFailure { println("[JOB] persist failed: ${it.message}") }
    }

    /**
     * User-facing notice of this session's running jobs, one line each, in Korean or English.
     * null if nothing is running.
     */
    fun buildNotice(userId: String?, sessionId: String?, korean: Boolean): String? {
        val jobs = runningJobsFor(userId).filter { it.sessionId == sessionId }
        if (jobs.isEmpty()) return null
        return jobs.joinToString("\n") { j ->
            val mins = (System.currentTimeMillis() - j.startedAt) / 60000
            val progress = progressOf(j.id)?.let { "${it}%, " } ?: ""
            if (korean) {
                "⏳ 진행 중 작업 ${j.id} — ${j.name} ($progress${mins}분 지남). " +
                    (if (j.kind == JobKindEnum.SERVICE) "계속 실행 중입니다." else if (j.resume) "끝나면 알려 드리고 이어서 진행합니다." else "끝나면 알려 드립니다.")
            } else {
                "⏳ Running job ${j.id} — ${j.name} ($progress${mins} min). " +
                    (if (j.kind == JobKindEnum.SERVICE) "Still running." else if (j.resume) "I'll let you know and continue when it finishes." else "I'll let you know when it finishes.")
            }
        }
    }

    /**
     * The "running jobs" context block for the LLM, listing the user's running jobs with
     * progress, port, follow-up note and last output line. Empty when nothing is running.
     */
    fun buildSummary(userId: String?, sessionId: String?): String {
        val jobs = runningJobsFor(userId)
        if (jobs.isEmpty()) return ""
        return buildString {
            appendLine("# RUNNING JOBS (background — facts from soltemex, not guesses)")
            for (j in jobs) {
                val mins = (System.currentTimeMillis() - j.startedAt) / 60000
                val progress = progressOf(j.id)?.let { " $it%," } ?: ""
                // Unlike buildNotice, this lists the user's jobs from every session.
                val where = if (j.sessionId == sessionId) "this session" else "other session"
                append("${j.id} ($where) ${j.kind.name.lowercase()} \"${j.name}\" —$progress ${mins}m running")
                j.port?.let { append(", port $it") }
                j.resumeNote?.let { append(", then: \"${it.take(120)}\"") }
                append('\n')
                (readOutput(j.id)).trimEnd().lines().lastOrNull { it.isNotBlank() }?.take(160)
                    ?.let { appendLine("   last output: $it") }
            }
        }.trimEnd()
    }
}
