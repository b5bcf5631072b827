package io.soltemex.server.schedule

import io.soltemex.hlw.store.ZoneIdResolver
import io.soltemex.server.background.Notification2
import io.soltemex.server.background.NotificationStore2
import java.time.Instant
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * 예약 러너.
 *
 * 도래한 예약을 실행한다. 두 종류를 같은 메커니즘으로 처리한다 —
 * 둘 다 "도래 시 실행"이고, 이미 있는 워크플로 실행 + 앱 알림 백본을 재사용한다.
 *
 *  - one-shot(runAt): 한 번만. 도래하면 실행 후 종결(DONE/MISSED).
 *  - recurring(cron): 매번. cron 이 현재 시각과 일치하면 실행. 같은 (cron 분) 에
 *    중복 실행되지 않도록 마지막 실행 키를 기억한다.
 */
class ScheduleRunner(
    val repository: ScheduledJobStore2,
    /** 워크플로 예약 트리거 — workflowId 와 예약(job, 실행 사용자 포함)으로 실행하고 결과 텍스트를 돌려준다. */
    private val workflowRunner: suspend (workflowId: String, job: ScheduledJob2) -> String,
    private val clock: () -> Long = System::currentTimeMillis
) {
    /** 예약 시각이 이보다 더 지난 one-shot 은 지연(late)으로 본다. */
    private val lateThresholdMs = 2 * 60 * 1000L

    /** jobId → 마지막으로 실행한 분 키. 같은 (분) 에 두 번 실행되는 것을 막는다. */
    private val lastRunKeys = ConcurrentHashMap<String, String>()

    /** 도래한 예약을 모두 실행한다. */
    suspend fun runDueJobs() {
        // Every job in this pass is judged against this single instant, even if earlier jobs take
        // a long time.
        val now = clock()
        for (job in repository.listActive()) {
            try {
                when {
                    // A due runAt takes precedence over cron. If runAt is set but still in the
                    // future and cron is also set, the cron branch below is tried.
                    job.runAt != null && job.runAt <= now -> {
                        val lateMs = now - job.runAt
                        // With runAt 180000 ms in the past, 180000 > 120000 makes the run late.
                        // Exactly two minutes is not late.
                        executeJob(job, late = lateMs > lateThresholdMs)   // 허용 시간보다 더 지났으면 지연으로 처리
                    }
                    job.cron != null -> {
                        val zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneIdResolver.parseZoneId(job.timezone))
                        // Hour and minute are not zero-padded (9:05 becomes "9:5"), but the key
                        // still differs for every minute of a date in the job's zone.
                        val minuteKey = "${zdt.toLocalDate()} ${zdt.hour}:${zdt.minute}"
                        // The minute key is stored before the run starts, so a failing cron job is
                        // not retried within the same minute. The map lives only in memory, so a
                        // new runner instance can run a job again in a minute that already ran.
                        if (lastRunKeys[job.jobId] != minuteKey && WorkflowScheduler2.matchesCron(job.cron, zdt)) {
                            lastRunKeys[job.jobId] = minuteKey
                            executeJobNow(job)
                        }
                    }
                    // 그 외(runAt 이 아직 오지 않았고 cron 도 없음)는 건너뛴다.
                }
            } catch (e: Exception) {
                println("[SCHEDULE] job ${job.jobId} failed: ${e.message}")
                // Only one-shot jobs become FAILED. Cron jobs keep their status so they fire again
                // on a later matching minute.
                repository.save(job.copy(status = if (job.runAt != null) "FAILED" else job.status, lastRunAt = now, result = "ERROR: ${e.message}"))
            }
        }
    }

    private fun isKorean(job: ScheduledJob2) = job.lang.startsWith("ko")

    /**
     * one-shot 도래 실행. 지연 정책(`latePolicy`):
     *  - REMIND, 지연이고 SKIP: '놓침'을 알린다.
     *  - REMIND, 그 외: 미루지 않고 즉시 전달(지연이면 원래 시각을 본문에 함께 적는다).
     *  - WORKFLOW, 지연이 아님: 바로 실행.
     *  - WORKFLOW, 지연임: RUN(따라잡기 실행) 일 때만 실행하고 그 외엔 '놓침'을 알린다.
     * 처리된 예약은 DONE 또는 MISSED 로 종결된다(one-shot 1회 원칙).
     */
    private suspend fun executeJob(job: ScheduledJob2, late: Boolean) {
        val ko = isKorean(job)
        val zone = ZoneIdResolver.parseZoneId(job.timezone)
        // Callers reach this only from the branch where runAt is non-null.
        val scheduledAt = formatEpochMillis(job.runAt!!, zone, ko)
        when (job.kind) {
            "REMIND" -> {
                // 미루지 않고 즉시 알린다(지연이면 원래 시각을 함께 적는다).
                if (late && job.latePolicy == "SKIP") {
                    reportMissed(job, scheduledAt, ko)
                    return
                }
                postReminder(
                    job,
                    if (ko) "⏰ 알림" else "⏰ Reminder",
                    job.text + if (late) {
                        if (ko) "\n(원래 $scheduledAt — 앱이 꺼져 있어 늦게 알려 드립니다)"
                        else "\n(scheduled $scheduledAt — delivered late, the app was off)"
                    } else ""
                )
                // lastRunAt is the completion time from a fresh clock() call, not the pass start
                // time.
                repository.save(job.copy(status = "DONE", lastRunAt = clock(), result = if (late) "delivered late" else "delivered"))
            }
            "WORKFLOW" -> {
                // 지연이면 RUN 정책일 때만 실행하고, '놓침'은 알림으로 드러낸다.
                if (late && job.latePolicy != "RUN") {
                    reportMissed(job, scheduledAt, ko)
                    return
                }
                // 예약을 만든 계정이 지금 로그인돼 있지 않으면 실행하지 않는다.
                if (!io.soltemex.server.service.DesktopAccountService.instance.isCurrentUser(job.userId)) {
                    markOwnerNotSignedIn(job, ko, done = true); return
                }
                // 요금제가 예약 실행을 허용하지 않으면 실행하지 않고 '보류' 알림.
                if (!ScheduleCommand2.workflowAllowed()) { markPlanRequired(job, ko, done = true); return }
                // A missing workflowId throws here, and runDueJobs records the job as FAILED.
                val wfId = job.workflowId ?: error("no workflow")
                val result = workflowRunner(wfId, job)
                // The notification gets at most 300 characters of the result, while the stored
                // result keeps up to 1000.
                postReminder(job, if (ko) "✅ 예약 실행: ${job.text}" else "✅ Scheduled run: ${job.text}", result.take(300))
                repository.save(job.copy(status = "DONE", lastRunAt = clock(), result = result.take(1000)))
            }
        }
    }

    /** cron(recurring) 도래 실행 — one-shot 의 지연 정책은 적용하지 않는다. */
    private suspend fun executeJobNow(job: ScheduledJob2) {
        val ko = isKorean(job)
        when (job.kind) {
            "REMIND" -> postReminder(job, if (ko) "⏰ 알림" else "⏰ Reminder", job.text)
            "WORKFLOW" -> {
                if (!io.soltemex.server.service.DesktopAccountService.instance.isCurrentUser(job.userId)) {
                    markOwnerNotSignedIn(job, ko, done = false); return
                }
                // 요금제가 허용하지 않으면 '보류' 알림(반복 예약이므로 상태는 그대로 둔다).
                if (!ScheduleCommand2.workflowAllowed()) { markPlanRequired(job, ko, done = false); return }
                val wfId = job.workflowId ?: error("no workflow")
                val result = workflowRunner(wfId, job)
                postReminder(job, if (ko) "✅ 예약 실행: ${job.text}" else "✅ Scheduled run: ${job.text}", result.take(300))
            }
        }
        // This is reached only when no early return happened, so it does not overwrite a
        // paused-run save.
        repository.save(job.copy(lastRunAt = clock(), result = "ran"))
    }

    /** 요금제 제한으로 예약 실행이 보류됨을 알린다. done 이면(one-shot) DONE 으로 종결하고, 아니면(cron) 상태를 그대로 둔다. */
    private fun markPlanRequired(job: ScheduledJob2, ko: Boolean, done: Boolean) {
        postReminder(job, if (ko) "⚠ 예약 실행 보류" else "⚠ Scheduled run paused",
            if (ko) "예약 실행은 기본(1단계) 요금제부터 쓸 수 있어 실행하지 않았습니다: ${job.text}"
            else "Scheduled runs need the Basic plan, so this did not run: ${job.text}")
        repository.save(job.copy(status = if (done) "DONE" else job.status, lastRunAt = clock(), result = "plan required"))
    }

    /** 예약을 만든 계정이 지금 로그인돼 있지 않아 실행을 건너뜀을 알린다. one-shot 은 DONE, 반복(cron) 은 다음 주기에 다시 도래해야 하므로 상태를 바꾸지 않는다. */
    private fun markOwnerNotSignedIn(job: ScheduledJob2, ko: Boolean, done: Boolean) {
        postReminder(job, if (ko) "⚠ 예약 실행 보류" else "⚠ Scheduled run paused",
            if (ko) "이 예약을 만든 계정이 로그인돼 있지 않아 실행하지 않았습니다: ${job.text}"
            else "The account that created this schedule was not signed in, so it did not run: ${job.text}")
        repository.save(job.copy(status = if (done) "DONE" else job.status, lastRunAt = clock(), result = "owner not signed in"))
    }

    /** 앱이 꺼져 있어 예약을 실행하지 못했음을 솔직히 알린다. */
    private fun reportMissed(job: ScheduledJob2, scheduledAt: String, ko: Boolean) {
        postReminder(job, if (ko) "⚠ 놓친 예약" else "⚠ Missed schedule",
            if (ko) "$scheduledAt 에 하기로 한 일을 앱이 꺼져 있어 하지 못했습니다: ${job.text}"
            else "Could not run at $scheduledAt because the app was off: ${job.text}")
        repository.save(job.copy(status = "MISSED", lastRunAt = clock(), result = "missed"))
    }

    private fun postReminder(job: ScheduledJob2, title: String, message: String) {
        NotificationStore2.instance.add(
            Notification2(userId = job.userId, sessionId = job.sessionId, type = "REMINDER", title = title, message = message)
        )
    }
}
