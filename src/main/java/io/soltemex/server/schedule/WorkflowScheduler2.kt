package io.soltemex.server.schedule

import io.soltemex.audit.AuditPipeline
import io.soltemex.audit.RiskSource
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.ServiceCredentials
import io.soltemex.governor.ServiceProfile
import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.parser.HlwParser2
import io.soltemex.hlw.runner.ExecutionResult2
import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.hlw.store.WorkflowRecord2
import io.soltemex.hlw.store.WorkflowRepository
import io.soltemex.hlw.store.ZoneIdResolver
import io.soltemex.server.background.Notification2
import io.soltemex.server.background.NotificationStore2
import io.soltemex.server.quota.TierLimits
import io.soltemex.server.registry.HlwExecutionEntry2
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.DesktopAccountService

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * WorkflowScheduler2 — Cron 기반 워크플로우 스케줄 실행기
 *
 * DB의 schedule_enabled=true + cron_expression이 있는 워크플로우를
 * 주기적으로 체크하여 실행 시간이 되면 자동 실행.
 *
 * 폴링 방식 (기본 15초 주기):
 *   1. 스케줄 활성화된 WF 목록 조회
 *   2. 각 WF의 cron_expression 매칭 체크
 *   3. 실행 시간 도달 시 HLW 실행 → 결과 DB 저장
 */
class WorkflowScheduler2(
    private val store: WorkflowRepository,
    private val llmFactory: (userId: Long?, projectId: Long?) -> HlwRunner2?,
    private val llmProvider: LlmProvider? = null,
    private val pollIntervalSeconds: Long = 15 // 15초 폴링
) {
    /**
     * SupervisorJob keeps one failed scheduled run from cancelling the polling loop or the other
     * runs launched in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollJob: Job? = null
    // "schedule was already triggered for this minute" gate. Keyed by workflowId,
    // value is the minute (in the schedule's zone) in which the schedule last fired.
    // It only prevents a double fire within the same minute; it does not block the
    // next minutes of a high-frequency cron.
    private val lastFiredMinute = ConcurrentHashMap<String, String>()

    // Additional task run on every poll cycle, if set.
    @Volatile
    var pollTask: ScheduleRunner? = null

    /**
     * Runs a workflow on behalf of [job]'s user after checking that the user owns it;
     * it goes through the same path as scheduled firings ([runScheduled]).
     */
    suspend fun runForOwner(workflowId: String, job: ScheduledJob2): String {
        // A workflow with no userId passes the owner check for any job; one with a userId must
        // match job.userId exactly.
        val wf = store.findById(workflowId) ?: throw IllegalStateException("workflow $workflowId not found")
        if (wf.userId != null && wf.userId != job.userId) {
            throw IllegalStateException("workflow $workflowId belongs to another user")
        }
        return runScheduled(wf)
    }

    @Volatile
    private var missedRunsReported = false

    /**
     * Detects runs missed while the app was off and reports them as notifications.
     *
     * A schedule counts as missed when its last scheduled run (or, without one, its
     * last update) is earlier than the most recent planned fire time. Missed runs are
     * not backfilled; future runs still trigger normally.
     */
    private fun reportMissedRuns(schedules: List<WorkflowRecord2>) {
        val now = System.currentTimeMillis()
        for (wf in schedules) {
            val cron = wf.cronExpression ?: continue
            val ownerId = wf.userId ?: continue
            val tz = ZoneIdResolver.parseZoneId(wf.scheduleTimezone)
            // Most recent planned run, with a 2-minute margin so runs that are just due
            // are not reported.
            val planned = lastMatchingMinuteMillis(cron, tz, now - 120_000) ?: continue
            // A schedule that has never fired is measured from its last update, so enabling it
            // just now does not count as a miss.
            val lastRun = wf.lastScheduledRun ?: wf.updatedAt
            // For a cron of "0 9 * * *" checked at 09:05, planned is 09:00 today. A lastRun from
            // yesterday is earlier than that, so one notification is sent.
            if (lastRun < planned) {
                NotificationStore2.instance.add(
                    Notification2(
                        userId = ownerId,
                        sessionId = wf.sessionId,
                        type = "REMINDER",
                        title = "⚠ 놓친 예약 실행: ${wf.name}",
                        message = "${formatEpochMillis(planned, tz, korean = true)} 에 실행할 차례였지만 " +
                            "앱이 꺼져 있어 실행하지 못했습니다. " +
                            "다음 예정 시각에는 그대로 실행됩니다.",
                    ),
                )
                println("[SCHEDULER] Missed run reported: ${wf.name} (planned ${Instant.ofEpochMilli(planned)})")
            }
        }
    }

    fun start() {
        pollJob = scope.launch {
            println("[SCHEDULER] Started (poll interval: ${pollIntervalSeconds}s)")
            while (isActive) {
                try {
                    triggerDueSchedules()
                    // Then the attached poll task, if any
                    pollTask?.runDueJobs()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so stop() ends the loop instead of being logged as
                    // a poll error.
                    throw e
                } catch (e: Exception) {
                    println("[SCHEDULER] Poll error: ${e.message}")
                }
                // The delay follows the work, so each cycle lasts the work time plus the interval.
                // At 15 s a minute is polled about four times, and lastFiredMinute stops repeat
                // firings.
                delay(pollIntervalSeconds * 1000)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        println("[SCHEDULER] Stopped")
    }

    private suspend fun triggerDueSchedules() {
        // Only the first 1000 workflows returned with a null project are considered.
        val active = store.listByProject(null, 1000)
            .filter { it.scheduleEnabled && !it.cronExpression.isNullOrBlank() }
        if (active.isEmpty()) return
        // Only fire while the scheduled-run limit allows it.
        if (!TierLimits.checkScheduledRuns().allowed) return

        // Missed-run check on the first cycle after startup.
        if (!missedRunsReported) {
            // The flag is set before reporting, so the report runs at most once per start, even if
            // it throws.
            missedRunsReported = true
            reportMissedRuns(active)
        }

        val now = Instant.now()
        for (wf in active) {
            val cron = wf.cronExpression ?: continue
            val tz = ZoneIdResolver.parseZoneId(wf.scheduleTimezone)
            val nowInTz = ZonedDateTime.ofInstant(now, tz)
            // The key has the form "yyyy-MM-dd HH:mm" in the schedule's own zone.
            val currentMinute = "${nowInTz.year}-${twoDigits(nowInTz.monthValue)}-${twoDigits(nowInTz.dayOfMonth)} " +
                "${twoDigits(nowInTz.hour)}:${twoDigits(nowInTz.minute)}"

            // Already fired for this exact minute (polled twice within the same minute)
            if (lastFiredMinute[wf.workflowId] == currentMinute) continue

            if (matchesCron(cron, nowInTz)) {
                // The minute is marked before the owner check, so a skipped run is not retried on
                // later polls in the same minute.
                lastFiredMinute[wf.workflowId] = currentMinute

                // Only run schedules whose owner account is the one signed in.
                if (!DesktopAccountService.instance.isCurrentUser(wf.userId)) {
                    println("[SCHEDULER] Skipped: ${wf.name} (${wf.workflowId.take(8)}) — owner account not signed in")
                    continue
                }

                println("[SCHEDULER] Triggering: ${wf.name} (${wf.workflowId.take(8)}) — cron=$cron")
                // The run is not awaited, so the loop keeps checking other schedules while it
                // executes.
                scope.launch {
                    try {
                        runScheduled(wf)
                    } catch (e: Exception) {
                        println("[SCHEDULER] Execution failed: ${wf.name} — ${e.message}")
                    }
                }
            }
        }
    }

    private suspend fun runScheduled(wf: WorkflowRecord2): String {
        // Register in the currently-executing workflow list
        runningWorkflows[wf.workflowId] = wf.name to System.currentTimeMillis()
        try {
            return executeWorkflow(wf)
        } finally {
            runningWorkflows.remove(wf.workflowId)
        }
    }

    private suspend fun executeWorkflow(wf: WorkflowRecord2): String {
        val hlw = HlwParser2.parse(wf.workflowJson)

        val profiles = mutableMapOf<String, ServiceProfile>()

        // Build service profiles from the owner's stored credentials.
        // A user id that is not numeric gets no stored credentials.
        try {
            val repo = ServiceRegistry.instance.credentialRepository()
            val userIdText = wf.userId
            val projectId = wf.projectId
            val userId = userIdText?.toLongOrNull()
            if (repo != null && userId != null) {
                val creds = repo.list(userId, projectId)
                for (vault in creds) {
                    val fields = repo.findFieldsById(vault.credentialId) ?: continue
                    val svc = vault.serviceName
                    if (svc.isBlank()) continue
                    // Keys are lowercased, so two credentials whose service names differ only in
                    // case overwrite each other; the later one in the list wins.
                    profiles[svc.lowercase()] = ServiceProfile(
                        domain = svc.lowercase(),
                        baseUrl = fields["baseUrl"] ?: fields["host"] ?: "",
                        authEndpoint = fields["authEndpoint"] ?: "/api/auth/login",
                        credentials = ServiceCredentials(
                            fields["username"] ?: "",
                            fields["password"] ?: "",
                            fields["role"]
                        )
                    )
                }
            }
        } catch (e: Exception) {
            println("[SCHEDULER] ServiceProfile build failed: ${e.message}")
        }

        // The runner comes from the owner's own LLM configuration.
        val ownerId = wf.userId?.toLongOrNull()
        // A non-numeric userId reaches the factory as null, and the credential lookup above
        // is skipped for it.
        val runner = llmFactory(ownerId, wf.projectId)
            ?: throw IllegalStateException(
                "no LLM configured for the owner of '${wf.name}' — set an AI model in settings",
            )

        val result = runner.execute(
            hlw = hlw,
            actor = wf.userId ?: "scheduler",
            role = "OPERATOR",
            onAction = {},
            serviceProfiles = profiles
        )

        // Register the execution result
        val execId = UUID.randomUUID().toString()
        ServiceRegistry.instance.register(HlwExecutionEntry2(
            executionId = execId,
            workflowId = wf.workflowId,
            result = result,
            completedAt = Instant.now().toString(),
            projectId = wf.projectId
        ))

        // Update last run time
        store.save((store.findById(wf.workflowId) ?: wf).copy(
            lastScheduledRun = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        ))

        // Record an audit entry for the scheduled run.
        try {
            val auditStore = ServiceRegistry.instance.auditStore()
            if (auditStore != null) {
                auditStore.append(
                    AuditPipeline.buildRecord(
                        result = result,
                        workflow = hlw,
                        source = RiskSource.DIRECT_HLW_API,
                        actor = wf.userId ?: "scheduler",
                        actorRole = "OPERATOR",
                        action = "SCHEDULED_HLW",
                        projectId = wf.projectId
                    )
                )
            }
        } catch (e: Exception) {
            // Audit failure doesn't block workflow response
            println("[SCHEDULER] Audit failed: ${e.message}")
        }

        println("[SCHEDULER] Completed: ${wf.name} — ${result.status} (${result.totalDurationMs}ms)")

        val summary = "${wf.name}: ${result.status} (${result.totalDurationMs}ms)"

        // Permission auto-deactivation — if every ACT node is PERMISSION_DENIED,
        // the credential is inferred to be missing → turn the schedule off
        try {
            val actNodes = result.nodeRecords.filter { it.nodeType == HlwNodeType.ACT }
            // isNotEmpty is required because all() is true on an empty list. A workflow with no
            // ACT nodes is never deactivated.
            val allDenied = actNodes.isNotEmpty() && actNodes.all { nr ->
                val text = (nr.error ?: nr.output?.toString() ?: "")
                text.contains("PERMISSION_DENIED", ignoreCase = true)
            }
            if (allDenied) {
                println("[SCHEDULER] Auto-deactivating schedule for '${wf.name}' (${wf.workflowId.take(8)}): all ACT nodes PERMISSION_DENIED — credential 부재 추정")
                store.save((store.findById(wf.workflowId) ?: wf).copy(
                    scheduleEnabled = false,
                    updatedAt = System.currentTimeMillis()
                ))
            }
        } catch (e: Exception) {
            println("[SCHEDULER] Auto-deactivate check failed: ${e.message}")
        }

        // Post-execution condition evaluation and notification (LLM semantic evaluation)
        if (wf.notifyOnCondition && wf.notifyUserId != null) {
            notifyCondition(wf, result)
        }

        return summary
    }

    // ================================================================
    // 조건 알림 — LLM으로 의미적 조건 충족 여부 판단
    // ================================================================

    private suspend fun notifyCondition(wf: WorkflowRecord2, result: ExecutionResult2) {
        val userId = wf.notifyUserId ?: return
        val condition = wf.notifyCondition

        val lastNodeOutput = result.nodeRecords.lastOrNull()?.output?.toString() ?: ""
        // A 2500-character output becomes its first 2000 characters plus "...", 2003 in total.
        val resultContent = if (lastNodeOutput.length > 2000) lastNodeOutput.take(2000) + "..." else lastNodeOutput

        // LLM semantic condition evaluation:
        // no condition → notify on every execution.
        // Condition exists → an LLM judges whether it was met.
        val conditionMet = if (condition.isNullOrBlank()) {
            true
        } else if (llmProvider != null) {
            try {
                val prompt = buildString {
                    appendLine("워크플로우 실행 결과를 보고 조건이 충족되었는지 판단하라.")
                    appendLine()
                    appendLine("## 조건")
                    appendLine(condition)
                    appendLine()
                    appendLine("## 실행 결과")
                    appendLine("상태: ${result.status}")
                    appendLine("내용: $resultContent")
                    appendLine()
                    appendLine("조건이 충족되면 YES, 아니면 NO만 답하라.")
                }
                // Ten tokens are enough for a YES/NO answer. The 30 s timeout bounds how long a
                // completed run waits for this step.
                val llmResponse = llmProvider.call(LlmRequest(
                    action = LlmAction.COMPLETE,
                    prompt = prompt,
                    model = llmProvider.defaultModel,
                    maxTokens = 10,
                    timeoutMs = 30_000L
                ))
                val answer = llmResponse.content.trim().uppercase()
                // The answer is uppercased and checked with startsWith, so "yes." and "YES,
                // because…" both count as met.
                answer.startsWith("YES")
            } catch (e: Exception) {
                println("[SCHEDULER-NOTIFY] LLM condition eval failed: ${e.message}")
                // On evaluation failure, notify anyway
                true
            }
        } else {
            // No LLM available → basic rules (success and non-empty result)
            resultContent.isNotBlank() && result.status.name != "FAILED"
        }

        if (conditionMet) {
            // Prevent duplicate notifications within 1 minute
            val lastNotified = wf.lastNotifiedAt ?: 0L
            // A null lastNotifiedAt becomes 0, so the first notification is never throttled.
            if (System.currentTimeMillis() - lastNotified < 60_000) {
                println("[SCHEDULER-NOTIFY] Skipped (throttled): ${wf.name}")
                return
            }

            NotificationStore2.instance.add(Notification2(
                userId = userId,
                sessionId = wf.sessionId,
                type = "MONITORING_ALERT",
                title = "모니터링 알림: ${wf.name}",
                message = if (condition != null)
                    "조건 [$condition]이 충족되었습니다.\n\n결과: ${resultContent.take(200)}"
                else
                    "워크플로우 실행 완료.\n\n결과: ${resultContent.take(200)}"
            ))

            // Update lastNotifiedAt
            store.save((store.findById(wf.workflowId) ?: wf).copy(
                lastNotifiedAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            ))
            println("[SCHEDULER-NOTIFY] Sent: ${wf.name} → user=$userId")
        } else {
            println("[SCHEDULER-NOTIFY] Condition not met: ${wf.name}")
        }
    }

    companion object {
        /** 현재 실행 중인 워크플로우 목록: workflowId → (이름, 시작 시각 ms) */
        val runningWorkflows = ConcurrentHashMap<String, Pair<String, Long>>()

        /**
         * Latest minute at or before [fromMillis] (searching back up to 7 days) that
         * matches [cron] in [zone], as epoch millis, or null if none matches.
         */
        fun lastMatchingMinuteMillis(cron: String, zone: ZoneId, fromMillis: Long): Long? {
            // Seconds and nanos are cleared so the search starts on a whole minute, the same
            // granularity matchesCron checks.
            var time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(fromMillis), zone).withSecond(0).withNano(0)
            // 10080 is 7 × 24 × 60 minutes. A cron that last matched more than a week ago, such as
            // a monthly one, yields null.
            repeat(10080) {
                if (matchesCron(cron, time)) {
                    return time.toInstant().toEpochMilli()
                }
                // ZonedDateTime.minusMinutes steps on the instant timeline. Around a DST change,
                // gap minutes are never visited and overlap minutes are visited twice.
                time = time.minusMinutes(1L)
            }
            return null
        }

        /** Matches a 5-field cron expression (minute hour day month weekday, Sunday = 0). */
        fun matchesCron(cron: String, time: ZonedDateTime): Boolean {
            val fields = cron.trim().split(Regex("\\s+"))
            // An expression without exactly five fields never matches, and no error is reported.
            if (fields.size != 5) return false
            // All five fields must match, so a day of month and a weekday given together both have
            // to hold.
            return matchField(fields[0], time.minute, 0..59) &&
                matchField(fields[1], time.hour, 0..23) &&
                matchField(fields[2], time.dayOfMonth, 1..31) &&
                matchField(fields[3], time.monthValue, 1..12) &&
                matchField(fields[4], time.dayOfWeek.value % 7, 0..6)
        }

        // Supports "*", comma lists, "start/step", "*/step", "low-high" and single values.
        private fun matchField(field: String, value: Int, range: IntRange): Boolean {
            if (field == "*") return true
            return field.split(",").any { part ->
                if (part.contains("/")) {
                    val pieces = part.split("/")
                    val base = pieces[0]
                    val step = pieces[1].toIntOrNull()?.takeIf { it != 0 } ?: return@any false
                    // Without "*", the base is the first value and there is no upper bound. "5/20"
                    // on minutes matches 5, 25 and 45.
                    val start = if (base == "*") range.first else base.toIntOrNull() ?: return@any false
                    value - start >= 0 && (value - start) % step == 0
                } else if (part.contains("-")) {
                    val pieces = part.split("-")
                    val low = pieces[0]
                    val high = pieces[1]
                    val lowValue = low.toIntOrNull() ?: return@any false
                    val highValue = high.toIntOrNull() ?: return@any false
                    // If low is greater than high the range is empty and never matches.
                    value in lowValue..highValue
                } else {
                    // A non-numeric part parses to null and never equals the value.
                    part.toIntOrNull() == value
                }
            }
        }

        /**
         * Pads to two digits, so 7 becomes "07".
         */
        private fun twoDigits(n: Int): String = n.toString().padStart(2, '0')
    }
}
