/*
 * Parses and carries out schedule command lines. run cleans the lines, resolves the user's time
 * zone and sends the first token to add, list or cancel. Each branch returns a plain-text reply
 * whose ERROR, SCHEDULED, CANCELLED or list text is worded for an assistant to pass on to the
 * user. add checks the text, the workflow plan gate and the timing option, turns times into epoch
 * milliseconds (through resolveAt for --at), saves a ScheduledJob through service.store and may
 * fire onFirstJob. The two @Volatile hooks are process-wide state that the app sets.
 */
package io.soltemex.server.schedule

import io.soltemex.hlw.store.scheduleZoneOf
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * `<<<SCHEDULE ...>>>` 실행 — 자연어 예약의 결정적 진입점.
 *
 *  add를 거부하는 경우:
 *  - WORKFLOW 예약인데 플랜이 허용하지 않음 (Basic 플랜 미만)
 *  - 시각이 이미 과거 ("10-27T09:00"인데 10월이 지남)
 *  - 이름 없는 예약 (--text 없음)
 */
object ScheduleCommand {
    /** WORKFLOW 예약 허용 여부. 앱이 판정을 주입한다. 기본 true. */
    @Volatile var workflowScheduleAllowed: () -> Boolean = { true }

    /** 사용자의 첫 예약 저장 직후 호출. 실패는 예약을 막지 않는다. */
    @Volatile var onFirstJob: () -> Unit = {}

    /**
     * nowMs is the single instant that every past check and every relative or calendar calculation
     * in add and resolveAt uses.
     */
    fun run(
        service: ScheduledJobService,
        userId: String,
        sessionId: String?,
        timezone: String?,
        lines: List<String>,
        nowMs: Long = System.currentTimeMillis(),
        lang: String? = null,
    ): String {
        // Stripping '\r' and dropping blank lines keeps CRLF input and empty lines from shifting
        // the positional arguments; if nothing is left, firstOrNull is null and the
        // unknown-command reply is returned.
        val args = lines.map { it.trimEnd('\r') }.filter { it.isNotEmpty() }
        val zone = scheduleZoneOf(timezone)
        return when (args.firstOrNull()) {
            "add" -> add(service, userId, sessionId, zone, args.drop(1), nowMs, lang ?: "ko")
            "list" -> list(service, userId, zone)
            "cancel" -> {
                val id = args.getOrNull(1) ?: return "ERROR: cancel needs an id (from list)"
                // A job owned by another user gives the same reply as a missing id; the current
                // status is not checked, so a job that is already cancelled is saved as CANCELLED
                // again.
                val job = service.store.find(id)?.takeIf { it.userId == userId }
                    ?: return "ERROR: no schedule with id $id"
                service.store.save(job.copy(status = "CANCELLED"))
                "CANCELLED $id: ${job.text}"
            }
            else -> "ERROR: unknown command. Use: add | list | cancel <id>"
        }
    }

    /**
     * Returns the element after the first occurrence of name; a flag given as the last element,
     * with no value after it, counts as absent.
     */
    private fun opt(args: List<String>, name: String): String? =
        args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }

    private fun add(
        service: ScheduledJobService,
        userId: String,
        sessionId: String?,
        zone: ZoneId,
        args: List<String>,
        nowMs: Long,
        lang: String,
    ): String {
        // Text made only of whitespace counts as missing.
        val text = opt(args, "--text")?.trim().orEmpty()
        if (text.isEmpty()) return "ERROR: --text is required (what to remind, or a name for the scheduled run)"

        val workflowId = opt(args, "--workflow")
        val kind = if (workflowId != null) "WORKFLOW" else "REMIND"
        // 플랜 게이팅은 등록 시점에 한다.
        if (kind == "WORKFLOW" && !workflowScheduleAllowed()) {
            return "ERROR: scheduled workflow runs need the Basic plan or higher. " +
                "Reminders (without --workflow) are available. Tell the user."
        }
        val inArg = opt(args, "--in"); val atArg = opt(args, "--at"); val cronArg = opt(args, "--cron")
        // Zero options or several options are both rejected.
        if (listOfNotNull(inArg, atArg, cronArg).size != 1)
            return "ERROR: give exactly one of --in, --at, --cron"

        var runAt: Long? = null
        var cron: String? = null
        if (inArg != null) {
            // Input is trimmed and lowercased, so " 2H " gives n=2 and ms=3,600,000, and runAt is
            // nowMs + 7,200,000.
            val m = Regex("^(\\d+)\\s*([mhd])$").matchEntire(inArg.trim().lowercase())
                ?: return "ERROR: --in must look like 10m, 2h or 1d (got $inArg)"
            val n = m.groupValues[1].toLong()
            val ms = when (m.groupValues[2]) { "m" -> 60_000L; "h" -> 3_600_000L; else -> 86_400_000L }
            runAt = nowMs + n * ms
        } else if (atArg != null) {
            val ldt = resolveAt(atArg.trim(), zone, nowMs)
                ?: return "ERROR: --at must be like 2026-10-27T09:00, 10-27T09:00 (month-day), " +
                    "27T09:00 (day), monT15:00 (coming weekday) or next-monT15:00 (next week) in the user's time zone (got $atArg)"
            // The local time is placed in the user's zone before conversion; in a DST gap, atZone
            // moves it forward.
            runAt = ldt.atZone(zone).toInstant().toEpochMilli()
            // 과거 지정 금지: 명시적 에러.
            if (runAt <= nowMs) {
                // A time equal to nowMs also counts as past.
                val hint = "If the user gave only a day (\"27일\") or month-day, pass --at 27T09:00 or --at 10-27T09:00 and soltemex picks the next such date. Otherwise ask the user which date they mean."
                return "ERROR: ${formatWhen(runAt, zone, true)} is already past (now ${formatWhen(nowMs, zone, true)}). $hint"
            }
        } else {
            val c = cronArg!!.trim()
            // Only the field count is checked here; the field values are not validated.
            if (c.split(Regex("\\s+")).size != 5)
                return "ERROR: --cron needs 5 fields (min hour day month weekday), e.g. \"0 6 * * *\""
            cron = c
        }

        // An unknown --late value falls back to the default without an error.
        val late = (opt(args, "--late")?.uppercase()?.takeIf { it == "DELIVER" || it == "SKIP" || it == "RUN" })
            ?: if (kind == "REMIND") "DELIVER" else "SKIP"   // 기본: 리마인드는 전달, 워크플로우는 SKIP
        // Worked out before save so the new job is not counted; jobs of any status count, so a
        // user whose only earlier jobs were cancelled is not "first".
        val first = service.store.byUser(userId).isEmpty()

        val job = ScheduledJob(
            userId = userId, sessionId = sessionId, kind = kind, text = text,
            workflowId = workflowId, runAt = runAt, cron = cron,
            timezone = zone.id, lateMode = late, lang = lang,
        )
        service.store.save(job)
        // 관찰자 실패가 예약을 막아선 안 된다.
        if (first) runCatching { onFirstJob() }

        val whenText = runAt?.let { "${formatWhen(it, zone, withDate = true)} (${zone.id})" }
            ?: "cron \"$cron\" (${zone.id}, every match)"
        return buildString {
            append("SCHEDULED ${job.id}: ${if (kind == "REMIND") "reminder" else "workflow run ($workflowId)"} at $whenText\n")
            append("text: $text\n")
            append("Tell the user the exact confirmed time above (so they can correct it), and that it can be cancelled. ")
            append("Delivery: an in-app and desktop notification at that time. If the app is off then, ")
            append(when (late) {
                "DELIVER" -> "it is delivered when the app starts again."
                "RUN" -> "it runs when the app starts again."
                else -> "it is skipped and reported as missed."
            })
        }
    }

    /** "2026-10-27T09:00" / "10-27T09:00"(월-일, 가장 가까운 미래) / 요일 / "27T09:00"(일) 지원. */
    internal fun resolveAt(s: String, zone: ZoneId, nowMs: Long): java.time.LocalDateTime? {
        // A full ISO date-time of any year is accepted here; add is what rejects past values.
        runCatching { return java.time.LocalDateTime.parse(s) }  // 2026-10-27T09:00
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone).toLocalDateTime()
        // 월-일 (10-27T09:00) → 올해, 이미 지났으면 내년
        Regex("^(\\d{1,2})-(\\d{1,2})T(\\d{1,2}):(\\d{2})$").matchEntire(s)?.let { m ->
            val (mo, d, h, mi) = m.destructured
            // Tries this year, then next year. With now at 2025-11-05, "10-27T09:00" skips
            // 2025-10-27 and returns 2026-10-27; "2-30T09:00" is invalid in both years and gives
            // null.
            for (y in now.year..now.year + 1) {
                val c = runCatching { java.time.LocalDateTime.of(y, mo.toInt(), d.toInt(), h.toInt(), mi.toInt()) }.getOrNull() ?: continue
                if (c.isAfter(now)) return c
            }
            return null
        }
        // 영어 요일 약어 (mon/tue/wed/…/sun) — '다음주' ⇒ 접두 "next-"
        Regex("^(next-)?(mon|tue|wed|thu|fri|sat|sun)\\s*t(\\d{1,2}):(\\d{2})$").matchEntire(s.lowercase())?.let { m ->
            val (next, wd, h, mi) = m.destructured
            // Matches by prefix of the enum name, e.g. "tue" → TUESDAY.
            val target = java.time.DayOfWeek.entries.first { it.name.lowercase().startsWith(wd) }
            val t = java.time.LocalTime.of(h.toInt(), mi.toInt())
            // Without "next-", next() is strictly after today, so "monT15:00" on a Monday gives
            // the following Monday even if 15:00 has not passed yet. On a Sunday, "next-tue" and
            // "tue" both give the coming Tuesday.
            return if (next.isNotEmpty())
                // 다음주 = 다음 월요일 기준 +(해당 요일) 오프셋(월~일 공용). 예: 10/16(금)에 '다음주 화요일' → 10/20.
                now.toLocalDate()
                    .with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.MONDAY))
                    .with(java.time.temporal.TemporalAdjusters.nextOrSame(target))
                    .atTime(t)
            else now.toLocalDate().with(java.time.temporal.TemporalAdjusters.next(target)).atTime(t)
        }
        // 일 (27T09:00) → 이번 달, 이번 달이 이미 지났으면 다음 (이달 27일 안 지났으면 이달)
        Regex("^(\\d{1,2})T(\\d{1,2}):(\\d{2})$").matchEntire(s)?.let { m ->
            val (d, h, mi) = m.destructured
            // A day missing from a month (e.g. 31 in November) throws inside runCatching and that
            // month is skipped. With now at Oct 28, "27T09:00" gives Nov 27.
            var c = now.withDayOfMonth(1)  // 현재 달부터 13개월 안에서 가장 가까운 미래
            repeat(13) {
                runCatching { java.time.LocalDateTime.of(c.year, c.monthValue, d.toInt(), h.toInt(), mi.toInt()) }
                    .getOrNull()?.let { if (it.isAfter(now)) return it }
                c = c.plusMonths(1)
            }
        }
        // Reached when no pattern matches or no month in the window fits.
        return null
    }

    private fun list(service: ScheduledJobService, userId: String, zone: ZoneId): String {
        // Only ACTIVE jobs are listed; each time is shown in the zone saved with that job.
        val jobs = service.store.byUser(userId).filter { it.status == "ACTIVE" }
        if (jobs.isEmpty()) return "NO SCHEDULES (no active reminders or scheduled runs)"
        val sb = StringBuilder("ACTIVE SCHEDULES ${jobs.size}\n")
        for (j in jobs) {
            val w = j.runAt?.let { formatWhen(it, scheduleZoneOf(j.timezone), withDate = true) }
                ?: "cron \"${j.cron}\""
            sb.append("${j.id}\t${j.kind}\t$w\t${j.text}\n")
        }
        // trimEnd drops the final newline.
        return sb.toString().trimEnd()
    }
}
