package io.soltemex.server.background

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.jobs.JobKind
import io.soltemex.jobs.JobRecord
import io.soltemex.jobs.JobRegistry
import io.soltemex.jobs.JobStatus
import io.soltemex.server.registry.SoltemexRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * soltemex Background Jobs — top-level wiring.
 *
 * [init] installs the durable job store, the per-user concurrency cap and the start/finish hooks,
 * and reports jobs that were left running by the previous process.
 *
 * On completion a [Notification] is written; a finished TASK job with `resume` set (and a session)
 * additionally opens the next AI turn through [runResumeTurn] so the assistant can verify the
 * output and continue the original request.
 *
 * [runResumeTurn] is a late-bound handle; its default does nothing until it is replaced.
 */
object BackgroundJobs {

    /**
     * SupervisorJob keeps one failed resume turn from cancelling the scope and every other pending
     * turn.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** (sessionId, prompt content, acting user, locale) -> start a Runner turn. */
    @Volatile
    var runResumeTurn: suspend (sessionId: String, content: String, actorUserId: String, locale: String?) -> Unit = { _, _, _, _ -> }

    fun init(db: DbConnectionProvider, desktop: Boolean) {
        // 1) swap the in-memory store for the durable one (crash / interrupt surviving).
        JobRegistry.setStore(JdbcJobStore(db))

        // 2) per-user concurrency cap — higher on desktop.
        JobRegistry.maxPerUser = if (desktop) 4 else 2

        // 3) completion hooks: a notification now; optional auto-resume turn.
        JobRegistry.setOnFinished { rec -> onFinished(rec) }

        // 3b) fires when a queued job starts running: notify the user and open the evidence lane
        //     for the job's output log. Korean sessions read Korean; others English.
        JobRegistry.setOnStarted { rec ->
            val uid = rec.userId ?: return@setOnStarted
            // ko() is false only when the session exists and has a language set that does not
            // start with "ko". A null session id, an unknown session or an unset language all read
            // Korean.
            val ko = ko(rec.sessionId)
            val title = if (ko) "▶ 작업 실행: ${rec.name}" else "▶ Job started: ${rec.name}"
            NotificationStore.add(
                Notification(
                    userId = uid,
                    sessionId = rec.sessionId,
                    type = "JOB_DONE",
                    title = title,
                    body = rec.id,
                ),
            )
            // A job with no output path gets a start notification but no evidence lane entry.
            rec.outputPath?.let { path ->
                try {
                    SoltemexRegistry.evidenceStreamHub.append(
                        sessionId = rec.sessionId,
                        jobId = rec.id,
                        sourceType = WorkspaceEvidenceSourceType.JOB,
                        kind = "job.started",
                        label = rec.name,
                        status = io.soltemex.execution.evidence.EvidenceStatus.RUNNING,
                        ordinal = "start",
                        tail = "",
                        outputPath = path,
                        exitCode = null,
                        startedAt = rec.startedAt,
                        endedAt = null,
                    )
                } catch (e: Exception) {
                    // lane is advisory; never derail job-start bookkeeping
                }
            }
        }

        // 4) crash/interrupt recovery — jobs the previous process left RUNNING.
        val interrupted = JobRegistry.markInterruptedOnStartup()
        for (r in interrupted) {
            // Records without a user get no notification but are still counted in the startup log
            // line.
            val uid = r.userId ?: continue
            NotificationStore.add(
                Notification(
                    userId = uid,
                    sessionId = r.sessionId,
                    type = "JOB_FAILED",
                    title = "⚠ 끊긴 작업: ${r.name}",
                    body = "앱(서버)이 꺼지면서 작업 ${r.id} 이 중단됐습니다. 필요하면 다시 요청해 주세요.",
                ),
            )
        }
        if (interrupted.isNotEmpty()) println("[JOB] ${interrupted.size} job(s) marked INTERRUPTED on startup")
    }

    /** The session's language, or null when the session or its language is unknown. */
    private fun locale(sessionId: String?): String? =
        sessionId?.let { SoltemexRegistry.sessionManager.getSession(it)?.sessionLanguage }

    /** True unless the session has a language set that is not Korean. */
    private fun ko(sessionId: String?): Boolean =
        sessionId?.let { SoltemexRegistry.sessionManager.getSession(it)?.sessionLanguage?.startsWith("ko") == false } != true

    /**
     * Completion notification + optional auto-resume turn. The turn runs on the scope so a
     * slow Runner path never blocks the caller.
     */
    private fun onFinished(rec: JobRecord) {
        val uid = rec.userId ?: return
        val ko = ko(rec.sessionId)
        // Whole minutes, truncated by integer division: 119,999 ms gives 1. A record with no
        // endedAt is measured up to now.
        val mins = ((rec.endedAt ?: System.currentTimeMillis()) - rec.startedAt) / 60_000
        // The last non-blank line of the tail, capped at 200 characters. It is empty when the tail
        // is null or all blank, and then the body gets no extra line.
        val last = rec.tail?.trimEnd()?.lines()?.lastOrNull { it.isNotBlank() }?.take(200).orEmpty()
        val (type, title) = when (rec.status) {
            JobStatus.SUCCEEDED -> "JOB_DONE" to (if (ko) "✅ 작업 완료: ${rec.name}" else "✅ Job finished: ${rec.name}")
            JobStatus.CANCELLED -> "JOB_DONE" to (if (ko) "⏹ 작업 취소됨: ${rec.name}" else "⏹ Job cancelled: ${rec.name}")
            else -> "JOB_FAILED" to (if (ko) "❌ 작업 실패: ${rec.name}" else "❌ Job failed: ${rec.name}")
        }
        NotificationStore.add(
            Notification(
                userId = uid,
                sessionId = rec.sessionId,
                type = type,
                title = title,
                body = (if (ko) "${rec.id} · ${mins}분 · exit ${rec.exitCode}" else "${rec.id} · ${mins} min · exit ${rec.exitCode}") +
                    (if (last.isNotEmpty()) "\n$last" else ""),
            ),
        )

        // auto-resume the turn: TASK + resume only, and only for succeeded or failed jobs.
        if (rec.kind != JobKind.TASK || !rec.resume || rec.sessionId == null) return
        // CANCELLED and any other non-terminal status end here, after the notification, so only
        // SUCCEEDED or FAILED jobs open a resume turn.
        if (rec.status != JobStatus.SUCCEEDED && rec.status != JobStatus.FAILED) return
        val prompt = buildString {
            appendLine("[soltemex BACKGROUND JOB ${rec.id} ${rec.status} — exit ${rec.exitCode}, $mins min]")
            // The command is cut to its first 600 characters to bound the prompt size.
            appendLine("command: ${rec.command.take(600)}")
            rec.outputPath?.let { appendLine("full output log: $it") }
            appendLine("output tail:")
            // This keeps the end of the tail, the last 1500 characters, where the exit and error
            // lines land. A null tail gives an empty line.
            appendLine(rec.tail?.takeLast(1500).orEmpty())
            rec.origRequest?.takeIf { it.isNotBlank() }?.let { appendLine("original user request: \"$it\"") }
            rec.resumeNote?.let { appendLine("planned next steps (then): \"$it\"") }
            appendLine()
            appendLine("This turn was opened by soltemex because the job finished (the user did not type it).")
            appendLine("If the original request has remaining steps, do them now — verify the job's output first (file size, checksum if available, error lines).")
            append("If nothing remains, give the user a short, factual completion report (what finished, where the result is). If the job FAILED, say so plainly with the error.")
        }
        // The banner goes first, then a blank line, then the prompt, so the user sees a readable
        // header.
        val banner = if (ko) "↳ 백그라운드 작업 ${rec.id} (${rec.name}) " +
            (if (rec.status == JobStatus.SUCCEEDED) "완료" else "실패") + " — 이어서 진행합니다"
        else "↳ Background job ${rec.id} (${rec.name}) " +
            (if (rec.status == JobStatus.SUCCEEDED) "finished" else "failed") + " — continuing"
        // The turn is launched rather than awaited, so onFinished returns as soon as the
        // notification is stored. A failing turn is only logged.
        scope.launch {
            try {
                runResumeTurn(rec.sessionId, banner + "\n\n" + prompt, uid, locale(rec.sessionId))
            } catch (e: Exception) {
                println("[JOB] auto-resume turn failed for ${rec.id}: ${e.message}")
            }
        }
    }
}
