package io.soltemex.server.background

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.jobs.JobKindEnum
import io.soltemex.jobs.JobManager
import io.soltemex.jobs.JobRecordData
import io.soltemex.jobs.JobStatusEnum
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Background job lifecycle → notification (+ opt-in resume turn).
 *
 * Three responsibilities:
 *  1. wire [JobManager] to a store backed by the given DbConnectionProvider and recover jobs
 *     orphaned by a restart (INTERRUPTED + one notification each to the job's owner);
 *  2. notify the owner when a job SUCCEEDED / FAILED / CANCELLED (notification with userId set);
 *  3. **resume**: when a task job submitted with resume=true reaches SUCCEEDED/FAILED, open a new
 *     turn on the session carrying the collected result tail, so soltemex verifies the output and
 *     finishes the remaining steps. With resume=false only the notification fires.
 */
object BackgroundJobNotifier {

    /**
     * SupervisorJob keeps one failed resume coroutine from cancelling the scope, so later resumes
     * can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Resume entry. Default no-op. */
    @Volatile
    var resumeHandler: suspend (sessionId: String, userId: String?, text: String, locale: String) -> Unit = { _, _, _, _ -> }

    /**
     * Bind the repository + lifecycle callbacks, then recover orphaned jobs.
     * @param highConcurrency allows 4 concurrent background jobs instead of 2
     */
    fun recoverInterruptedJobs(provider: DbConnectionProvider, highConcurrency: Boolean) {
        JobManager.store = DbJobRepository(provider)
        JobManager.maxRunningPerUser = if (highConcurrency) 4 else 2
        JobManager.onFinished = { job ->
            notifyJobFinished(job)
            job.sessionId?.let { ChartExtractor.extract(it, job.id) }
        }
        val interrupted = JobManager.markInterrupted()
        if (interrupted.isEmpty()) return
        // One notification per interrupted job that has an owner
        interrupted.forEach { job ->
            val uid = job.userId ?: return@forEach
            NotificationStore.add(
                Notification2(
                    userId = uid, sessionId = job.sessionId,
                    type = "JOB_FAILED",
                    title = "⚠ 끊긴 작업: ${job.name}",
                    message = "앱(서버)이 꺼지면서 작업 ${job.id} 이 중단됐습니다. 필요하면 다시 요청해 주세요."
                )
            )
        }
        println("[JOB] ${interrupted.size} job(s) marked INTERRUPTED on startup")
    }

    private fun isKoreanLocale(sessionId: String?): Boolean {
        val loc = sessionId?.let { ServiceRegistry.sessionManager.getSession(it)?.sessionLanguage }  // no session or locale → ko
        return loc == null || loc.startsWith("ko")
    }

    private fun notifyJobFinished(job: JobRecordData) {
        val uid = job.userId ?: return
        val ko = isKoreanLocale(job.sessionId)
        // Integer division truncates to whole minutes. For example, 150000 ms gives 2. A job with
        // no endedAt is measured up to the current time.
        val minutes = ((job.endedAt ?: System.currentTimeMillis()) - job.startedAt) / 60000
        // last non-blank output line, at most 200 chars
        val lastLine = job.tail?.trimEnd()?.lines()?.lastOrNull { it.isNotBlank() }?.take(200) ?: ""

        // Only SUCCEEDED and CANCELLED map to JOB_DONE. Every other status maps to JOB_FAILED.
        val (type, title) = when (job.status) {
            JobStatusEnum.SUCCEEDED -> "JOB_DONE" to
                if (ko) "✅ 작업 완료: ${job.name}" else "✅ Job finished: ${job.name}"
            JobStatusEnum.CANCELLED -> "JOB_DONE" to
                if (ko) "⏹ 작업 취소됨: ${job.name}" else "⏹ Job cancelled: ${job.name}"
            else -> "JOB_FAILED" to
                if (ko) "❌ 작업 실패: ${job.name}" else "❌ Job failed: ${job.name}"
        }
        NotificationStore.add(
            Notification2(
                userId = uid, sessionId = job.sessionId, type = type, title = title,
                message = (if (ko) "${job.id} · ${minutes}분 · exit ${job.exitCode}"
                        else "${job.id} · ${minutes} min · exit ${job.exitCode}") +
                        (if (lastLine.isNotEmpty()) "\n$lastLine" else "")
            )
        )

        // ── Resume turn — only for a resumable task job that reached a result status ──
        if (job.kind != JobKindEnum.TASK || !job.resume || job.sessionId == null) return
        // A CANCELLED job, or any other status, still gets its notification but never opens a
        // resume turn.
        if (job.status != JobStatusEnum.SUCCEEDED && job.status != JobStatusEnum.FAILED) return

        val sb = StringBuilder()
        sb.appendLine("[soltemex BACKGROUND JOB ${job.id} ${job.status} — exit ${job.exitCode}, ${minutes} min]")
        sb.appendLine("command: ${job.command.take(600)}")
        job.outputPath?.let { sb.appendLine("full output log: $it") }
        sb.appendLine("output tail:")
        // This keeps the last 1500 characters, which is the end of the output, where results and
        // errors usually appear.
        sb.appendLine(job.tail?.takeLast(1500) ?: "")
        job.origRequest?.takeIf { it.isNotBlank() }?.let { sb.appendLine("original user request: \"$it\"") }
        job.resumeNote?.let { sb.appendLine("planned next steps (then): \"$it\"") }
        sb.appendLine()
        sb.appendLine("This turn was opened by soltemex because the job finished (the user did not type it).")
        sb.appendLine("If the original request has remaining steps, do them now — verify the job's output first (file size, checksum if available, error lines).")
        sb.append("If nothing remains, give the user a short, factual completion report (what finished, where the result is). If the job FAILED, say so plainly with the error.")
        val text = sb.toString()
        val locale = if (ko)
            "↳ 백그라운드 작업 ${job.id} (${job.name}) ${if (job.status == JobStatusEnum.SUCCEEDED) "완료" else "실패"} — 이어서 진행합니다"
        else "↳ Background job ${job.id} (${job.name}) ${if (job.status == JobStatusEnum.SUCCEEDED) "finished" else "failed"} — continuing"

        // The turn is launched off the calling thread, so notifyJobFinished returns without
        // waiting for resumeHandler.
        scope.launch {
            try {
                // The exception is only logged. The notification above has already been stored, so
                // a failed resume turn leaves the user with just that notification.
                resumeHandler(job.sessionId!!, uid, text, locale)
            } catch (e: Throwable) {
                println("[JOB] resume turn failed for ${job.id}: ${e.message}")
            }
        }
    }
}
