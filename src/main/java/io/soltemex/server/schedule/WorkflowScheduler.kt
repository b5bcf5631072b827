/*
 * Runs workflows on cron timing and on request from scheduled jobs. A coroutine loop started by
 * start() wakes every pollIntervalSeconds. Each time it loads schedule-enabled workflows and
 * applies the global schedule limit. On the first tick it also reports missed runs once. It then
 * launches each workflow whose five-field cron matches the current minute in that workflow's own
 * timezone. Every run goes through executeScheduledWorkflow, which tracks it in runningNow, builds
 * service credentials, runs it with the owner's runner, and stores the execution and audit record.
 * It then stamps lastScheduledRun and may disable the schedule or send a notification.
 */
package io.soltemex.server.schedule

import io.soltemex.audit.AuditRecordFactory
import io.soltemex.audit.ExecutionPath
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.ServiceCredentials
import io.soltemex.governor.ServiceProfile
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.runner.HlwExecutionResult
import io.soltemex.hlw.runner.HlwRunner
import io.soltemex.hlw.store.WorkflowRecord
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.hlw.store.scheduleZoneOf
import io.soltemex.server.background.Notification
import io.soltemex.server.background.NotificationStore
import io.soltemex.server.policy.LimitChecker
import io.soltemex.server.registry.HlwExecutionEntry
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.server.service.DesktopAccounts
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * CWF Workflow Scheduler.
 *
 * Polls the scheduled workflows and runs those whose cron expression matches the
 * current minute in the workflow's timezone. [runWorkflowForJob] runs a workflow on
 * behalf of a [ScheduledJob].
 */
class WorkflowScheduler(
    private val workflowStore: WorkflowStore,
    /** Build an [HlwRunner] carrying the given owner's resolved llmProvider.
     *  Returns null if no provider is configured. */
    private val runnerFor: (ownerUserId: Long?, projectId: Long?) -> HlwRunner?,
    private val llmProvider: LlmProvider? = null,
    private val pollIntervalSeconds: Long = 15L
) {
    /**
     * Dispatchers.IO with a SupervisorJob lets the poll loop and each launched run fail on their
     * own; an exception in one run does not cancel the loop or other runs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Handle to the poll loop only; stop() cancels this job, while runs already launched in scope
     * are separate children and keep going.
     */
    private var job: Job? = null

    /** Tick dedup: workflowId → "yyyy-MM-dd HH:mm" last triggered minute. */
    private val lastRunMinute = ConcurrentHashMap<String, String>()
    /**
     * Set on the first tick that gets past the empty-list and limit checks, so the missed-run
     * report runs at most once per instance.
     */
    @Volatile private var startupChecked = false

    /** Set after construction. */
    @Volatile
    var jobService: io.soltemex.server.schedule.ScheduledJobService? = null

    /**
     * Restart-aware missed-run report. On the FIRST tick after startup, compare the most
     * recent PAST cron occurrence of each schedule against its lastScheduledRun: if the
     * planned run is newer than the last run, the app was closed during that slot → notify
     * once ("놓친 예약 실행"). Subsequent ticks execute normally.
     */
    private fun reportMissedRuns(scheduled: List<WorkflowRecord>) {
        val nowMs = System.currentTimeMillis()
        for (r in scheduled) {
            // Schedules without a cron expression or without an owner are skipped, since the
            // notice is addressed to a user.
            val expr = r.cronExpression ?: continue
            val userId = r.userId ?: continue
            val zone = scheduleZoneOf(r.scheduleTimezone)
            // Looks back from two minutes before now, so a slot in the current or previous minute,
            // which the regular tick can still fire, is not reported; a schedule with no match in
            // the seven days before that is skipped.
            val prev = previousOccurrence(expr, zone, nowMs - 120_000) ?: continue
            // A schedule that never ran falls back to its updatedAt.
            val last = r.lastScheduledRun ?: r.updatedAt
            // Example: cron "0 9 * * *", app started at 09:30, lastScheduledRun at yesterday
            // 09:00; prev is today 09:00, newer than last, so one REMINDER notification is added
            // for the owner.
            if (last < prev) {
                NotificationStore.add(Notification(
                    userId = userId, sessionId = r.sessionId, type = "REMINDER",
                    title = "⚠ 놓친 예약 실행: ${r.name}",
                    content = "${formatWhen(prev, zone, true)} 에 실행할 차례였지만 앱이 꺼져 있어 실행하지 못했습니다. 다음 예정 시각에는 그대로 실행됩니다."
                ))
                println("[SCHEDULER] Missed run reported: ${r.name} (planned ${java.time.Instant.ofEpochMilli(prev)})")
            }
        }
    }

    /**
     * Runs the workflow at once for a scheduled job, without cron matching, the limit check or the
     * active-account check; it returns the run summary and lets any failure, including a missing
     * runner, reach the caller.
     */
    suspend fun runWorkflowForJob(workflowId: String, job: ScheduledJob): String {
        val record = workflowStore.findById(workflowId)
            ?: throw IllegalStateException("workflow $workflowId not found")
        // A workflow without an owner may be run by any job; one with an owner only by a job of
        // that same user.
        if (record.userId != null && record.userId != job.userId) {
            throw IllegalStateException("workflow $workflowId belongs to another user")
        }
        return executeScheduledWorkflow(record)
    }

    fun start() {
        job = scope.launch {
            while (isActive) {
                // The delay comes first, so the first poll happens one interval after start(), 15
                // seconds by default.
                kotlinx.coroutines.delay(pollIntervalSeconds * 1000L)
                if (!isActive) break
                // Catching here keeps a failed poll from ending the loop; the next interval tries
                // again.
                try { pollAndExecute() } catch (e: Exception) {
                    println("[SCHEDULER] Poll failed: ${e.message}")
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        println("[SCHEDULER] Stopped")
    }

    private suspend fun pollAndExecute() {
        val scheduled = workflowStore.listByProject(projectId = null, limit = 1000)
            .filter { it.scheduleEnabled && !it.cronExpression.isNullOrBlank() }
        if (scheduled.isEmpty()) return

        // Single schedule gate — checked once at tick, before triggering any run.
        val limitCheck = LimitChecker.checkSchedule()
        // When the limit denies scheduling, the whole tick is skipped, including the startup
        // missed-run report, which then waits for a later allowed tick.
        if (!limitCheck.allowed) return

        if (!startupChecked) {
            startupChecked = true
            reportMissedRuns(scheduled)
        }

        // One instant is read for the tick and converted per workflow, so every workflow is judged
        // against the same moment in its own timezone.
        val nowZoned = java.time.Instant.now()
        for (record in scheduled) {
            val cron = record.cronExpression ?: continue
            // Per-workflow timezone.
            val now = ZonedDateTime.ofInstant(nowZoned, scheduleZoneOf(record.scheduleTimezone))
            // Key of year-month-day hour:minute with two-digit fields, identifying the minute slot
            // in the workflow's timezone.
            val minuteKey = "${now.year}-${pad(now.monthValue)}-${pad(now.dayOfMonth)} ${pad(now.hour)}:${pad(now.minute)}"
            val lastMinute = lastRunMinute[record.workflowId]
            // With a 15-second poll the same minute is seen about four times; the key stops a
            // second trigger within it.
            if (lastMinute == minuteKey) continue
            if (matchesCron(cron, now)) {
                // The key is recorded before the account check, so a workflow skipped for an
                // inactive owner is not retried later in that minute.
                lastRunMinute[record.workflowId] = minuteKey
                // Only the active account's schedules fire.
                if (!DesktopAccounts.isActiveUser(record.userId)) {
                    println("[SCHEDULER] Skipped: ${record.name} (${record.workflowId.take(8)}) — owner account not signed in")
                    continue
                }
                println("[SCHEDULER] Triggering: ${record.name} (${record.workflowId.take(8)}) — cron=$cron")
                // Launch execution in parallel so this Workflow's run doesn't block others.
                scope.launch {
                    // Runs in its own coroutine; failures, including a missing LLM runner, are
                    // only logged.
                    try { executeScheduledWorkflow(record) } catch (e: Exception) {
                        println("[SCHEDULER] Execution failed: ${record.name} — ${e.message}")
                    }
                }
            }
        }
    }

    private suspend fun executeScheduledWorkflow(record: WorkflowRecord): String {
        // runningNow is shared by all instances; the finally block removes the entry whether the
        // run returns or throws.
        runningNow[record.workflowId] = record.name to System.currentTimeMillis()
        try { return executeScheduledWorkflowInner(record) }
        finally { runningNow.remove(record.workflowId) }
    }

    private suspend fun executeScheduledWorkflowInner(record: WorkflowRecord): String {
        val workflow = HlwParser.parse(record.workflowJson)

        // Build ServiceProfiles
        val serviceProfiles = mutableMapOf<String, ServiceProfile>()
        // Credential loading is best effort: an exception is logged and the run continues with
        // whatever profiles were added before it.
        try {
            val credStore = SoltemexRegistry.credentialStore
            val userId = record.userId?.toLongOrNull()
            // Without a credential store or a numeric owner id, the run gets no service profiles.
            if (credStore != null && userId != null) {
                val creds = credStore.list(userId, record.projectId)
                for (cred in creds) {
                    val decrypted = credStore.getDecrypted(cred.credentialId) ?: continue
                    if (cred.serviceName.isNotBlank()) {
                        // Profiles are keyed by the lowercased service name, so a later credential
                        // for the same service replaces an earlier one.
                        val domain = cred.serviceName.lowercase()
                        // baseUrl falls back to host, then to an empty string; authEndpoint
                        // defaults to /api/auth/login.
                        serviceProfiles[domain] = ServiceProfile(
                            domain,
                            baseUrl = decrypted["baseUrl"] ?: decrypted["host"] ?: "",
                            authEndpoint = decrypted["authEndpoint"] ?: "/api/auth/login",
                            credentials = ServiceCredentials(
                                username = decrypted["username"] ?: "",
                                password = decrypted["password"] ?: "",
                                role = decrypted["role"]
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            println("[SCHEDULER] ServiceProfile build failed: ${e.message}")
        }

        // The owner's own LLM — no provider for the owner = no execution (no fallback).
        val runner = runnerFor(record.userId?.toLongOrNull(), record.projectId)
            ?: throw IllegalStateException("no LLM configured for the owner of '${record.name}' — set an AI model in settings")
        // Runs as OPERATOR on behalf of the owner id, or "scheduler" when there is none, with a
        // no-op node callback.
        val result = runner.run(
            workflow = workflow,
            requestedBy = record.userId ?: "scheduler",
            systemRole = "OPERATOR",
            serviceProfiles = serviceProfiles,
            nodeCallback = {}
        )

        // Each run gets a fresh random id for its stored execution entry.
        val executionId = java.util.UUID.randomUUID().toString()
        SoltemexRegistry.storeHlwExecution(
            HlwExecutionEntry(executionId = executionId, workflowId = record.workflowId, result = result,
                completedAt = java.time.Instant.now().toString(), projectId = record.projectId)
        )
        // Re-reads the record by id before saving the timestamps instead of copying the snapshot
        // taken at poll time; a null result saves nothing.
        workflowStore.findById(record.workflowId)?.let {
            workflowStore.save(it.copy(lastScheduledRun = System.currentTimeMillis(), updatedAt = System.currentTimeMillis()))
        }

        // An audit failure is logged and does not fail the run.
        try {
            SoltemexRegistry.auditStore?.insert(AuditRecordFactory.fromHlwResult(
                result = result, workflow = workflow, executionPath = ExecutionPath.DIRECT_HLW_API,
                requestedBy = record.userId ?: "scheduler",
                systemRole = "OPERATOR",
                origin = "SCHEDULED_HLW", projectId = record.projectId
            ))
        } catch (e: Exception) { println("[SCHEDULER] Audit failed: ${e.message}") }

        println("[SCHEDULER] Completed: ${record.name} — ${result.status} (${result.totalDurationMs}ms)")

        // Returned to runWorkflowForJob callers, in the form name: status (1200ms).
        val summary = "${record.name}: ${result.status} (${result.totalDurationMs}ms)"

        // Pipeline self-defense: if every ACT node came back PERMISSION_DENIED, the
        // schedule is disabled and the reason logged.
        try {
            val actRecords = result.nodeRecords.filter { it.nodeType == io.soltemex.hlw.model.HlwNodeType.ACT }
            // Needs at least one ACT node, so a workflow with none is never disabled; each node's
            // error, or its output text when there is no error, must contain PERMISSION_DENIED in
            // any letter case.
            val allDenied = actRecords.isNotEmpty() && actRecords.all { rec ->
                val err = rec.error ?: rec.output?.toString() ?: ""
                err.contains("PERMISSION_DENIED", ignoreCase = true)
            }
            if (allDenied) {
                println("[SCHEDULER] Auto-deactivating schedule for '${record.name}' (${record.workflowId.take(8)}): all ACT nodes PERMISSION_DENIED — credential 부재 추정")
                // Only scheduleEnabled is turned off; the workflow itself is kept.
                workflowStore.findById(record.workflowId)?.let {
                    workflowStore.save(it.copy(scheduleEnabled = false, updatedAt = System.currentTimeMillis()))
                }
            }
        } catch (e: Exception) {
            println("[SCHEDULER] Auto-deactivate check failed: ${e.message}")
        }

        // Evaluate the notification condition once the result is ready.
        if (record.notifyOnCondition && record.notifyUserId != null) {
            // Runs only when condition notifications are on and a recipient is set.
            evaluateAndNotify(record, result)
        }

        return summary
    }

    /**
     * Error Monitors
     * After run completes, evaluate notification condition against last node output.
     * If NO condition defined: notify always (standard notification).
     * If condition defined: use LLM to evaluate whether the result matches.
     * Throttled: max 1 notification per 60s per workflow (prevents rapid-fire notifications).
     */
    private suspend fun evaluateAndNotify(
        record: WorkflowRecord,
        result: HlwExecutionResult
    ) {
        val userId = record.notifyUserId ?: return
        val condition = record.notifyCondition

        // Only the last node record's output is judged.
        val lastOutput = result.nodeRecords.lastOrNull()?.output?.toString() ?: ""
        // Capped at 2000 characters plus an ellipsis, so the text is at most 2003 characters.
        val resultSummary = if (lastOutput.length > 2000) lastOutput.take(2000) + "..." else lastOutput

        // Three cases: no condition always notifies; a condition with the constructor's
        // llmProvider asks it for YES or NO; a condition without a provider falls back to a rule
        // on the output and status.
        val shouldNotify: Boolean = when {
            condition.isNullOrBlank() -> {
                // No condition: notify every run completion
                true
            }
            llmProvider != null -> {
                // Condition defined: evaluate with LLM
                try {
                    val prompt = buildString {
                        appendLine("워크플로우 실행 결과를 보고 조건이 충족되었는지 판단하라.")
                        appendLine()
                        appendLine("## 조건")
                        appendLine(condition)
                        appendLine()
                        appendLine("## 실행 결과")
                        appendLine("상태: ${result.status}")
                        appendLine("내용: $resultSummary")
                        appendLine()
                        appendLine("조건이 충족되면 YES, 아니면 NO만 답하라.")
                    }
                    // Uses the scheduler's own llmProvider, not the owner's runner, with a
                    // 10-token reply limit and a 30-second timeout.
                    val response = llmProvider.call(LlmRequest(
                        action = LlmAction.COMPLETE,
                        prompt = prompt,
                        model = llmProvider.defaultModel,
                        maxTokens = 10,
                        timeoutMs = 30_000L
                    ))
                    // Trimmed and uppercased before the prefix test, so " yes." counts as YES and
                    // anything else, including an empty reply, as NO.
                    response.content.trim().uppercase().startsWith("YES")
                } catch (e: Exception) {
                    // Evaluation failed → notify anyway
                    println("[SCHEDULER-NOTIFY] LLM condition eval failed: ${e.message}")
                    // A failed evaluation notifies rather than staying silent.
                    true
                }
            }
            else -> {
                // No LLM: notify when there is output and the run did not fail.
                resultSummary.isNotBlank() && result.status.name != "FAILED"
            }
        }

        if (shouldNotify) {
            // Throttle: max 1 notification per 60s per workflow
            val lastNotified = record.lastNotifiedAt ?: 0L
            val elapsed = System.currentTimeMillis() - lastNotified

            // Example: last notice 45000 ms ago is skipped; 61000 ms ago is sent.
            if (elapsed < 60000) {
                println("[SCHEDULER-NOTIFY] Skipped (throttled): ${record.name}")
                return
            }

            // The message carries at most 200 characters of the summary.
            NotificationStore.add(Notification(
                userId = userId,
                sessionId = record.sessionId,
                type = "MONITORING_ALERT",
                title = "모니터링 알림: ${record.name}",
                content = if (condition != null)
                    "조건 [$condition]이 충족되었습니다.\n\n결과: ${resultSummary.take(200)}"
                else
                    "워크플로우 실행 완료.\n\n결과: ${resultSummary.take(200)}"
            ))

            // Stamps lastNotifiedAt on the stored record, which the throttle reads on the next
            // evaluation.
            workflowStore.findById(record.workflowId)?.let {
                workflowStore.save(it.copy(lastNotifiedAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis()))
            }
            println("[SCHEDULER-NOTIFY] Sent: ${record.name} → user=$userId")
        } else {
            println("[SCHEDULER-NOTIFY] Condition not met: ${record.name}")
        }
    }

    /**
     * Helpers shared by every instance: the running-run registry and cron matching used both by
     * the tick and by the missed-run report.
     */
    companion object {
        /** Active executions (workflowId → name to startedAtMs). */
        val runningNow = ConcurrentHashMap<String, Pair<String, Long>>()

        /** Most recent cron occurrence at or before [beforeMs], walking back minute by
         *  minute up to 7 days. null if no occurrence in that window. */
        fun previousOccurrence(expr: String, zone: ZoneId, beforeMs: Long): Long? {
            // Seconds and nanos are zeroed so each step lands on a whole minute.
            var t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(beforeMs), zone)
                .withSecond(0).withNano(0)
            // 10080 is seven days of minutes (7 × 24 × 60); the search checks at most that many
            // minutes, newest first.
            for (i in 0 until 10080) {
                if (matchesCron(expr, t)) return t.toInstant().toEpochMilli()
                t = t.minusMinutes(1)
            }
            return null
        }

        fun matchesCron(expr: String, now: ZonedDateTime): Boolean {
            // Fields are minute, hour, day of month, month and day of week, split on any run of
            // whitespace; any other field count never matches.
            val parts = expr.trim().split("\\s+".toRegex())
            if (parts.size != 5) return false
            // All five fields must match, so day of month and day of week combine with AND;
            // java.time numbers Monday 1 to Sunday 7, and % 7 turns Sunday into 0, matching field
            // value 0.
            return matchField(parts[0], now.minute, 0..59) &&
                matchField(parts[1], now.hour, 0..23) &&
                matchField(parts[2], now.dayOfMonth, 1..31) &&
                matchField(parts[3], now.monthValue, 1..12) &&
                matchField(parts[4], now.dayOfWeek.value % 7, 0..6)
        }

        /**
         * Each comma-separated part is tried in turn and the first match returns true; a part with
         * a malformed number is skipped rather than throwing.
         */
        private fun matchField(field: String, value: Int, range: IntRange): Boolean {
            if (field == "*") return true
            val parts = field.split(",")
            for (part in parts) {
                if (part.contains("/")) {
                    val (base, step) = part.split("/")
                    val stepInt = step.toIntOrNull()?.takeIf { it != 0 } ?: continue
                    val start = if (base == "*") range.first else base.toIntOrNull() ?: continue
                    if (value >= start && (value - start) % stepInt == 0) return true
                } else if (part.contains("-")) {
                    val (from, to) = part.split("-")
                    val f = from.toIntOrNull() ?: continue
                    val t = to.toIntOrNull() ?: continue
                    // Inclusive range: 9-17 on hours matches 9 through 17.
                    if (value in f..t) return true
                } else {
                    // A single number must equal the value; a non-numeric part never matches.
                    if (part.toIntOrNull() == value) return true
                }
            }
            return false
        }

        /**
         * Zero-pads to two digits for the minute key, turning 7 into 07.
         */
        private fun pad(v: Int) = v.toString().padStart(2, '0')
    }
}
