package io.soltemex.server.schedule

import io.soltemex.hlw.store.ZoneIdResolver
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Schedule command: schedule a one-shot reminder or a whole workflow run at a specific time
 * (or a cron schedule). Args come pre-tokenized; flags are plain `--opt value` pairs.
 *
 * ```
 * list
 * cancel <id>
 * add --text "call mom" --in 10m
 * add --text "Mon standup" --workflow 3a79be94 --cron "0 9 * * 1"
 * ```
 *
 * Time is interpreted in the user's zone. This handler only *stores* a [ScheduledJob].
 */
object ScheduleCommand2 {

    /**
     * Whether scheduled *workflow* runs are allowed (Basic plan or higher). Defaults to allow.
     * Reminders (`--text` only, no `--workflow`) are NOT gated.
     */
    @Volatile
    var workflowAllowed: () -> Boolean = { true }

    /**
     * Fired (best-effort) when a user adds their **first** schedule; failures are ignored.
     * Not fired for later jobs.
     */
    @Volatile
    var onScheduleAdded: () -> Unit = {}

    /**
     * When invokedBy is null, it is stored as "ko" on added jobs.
     */
    fun execute(
        runner: ScheduleRunner,
        userId: String,
        sessionId: String?,
        lang: String?,
        toks: List<String>,
        nowMs: Long = System.currentTimeMillis(),
        invokedBy: String? = null,
    ): String {
        // Trailing CRs are trimmed and empty tokens dropped, so a blank token never becomes a
        // command or a flag value.
        val args = toks.map { it.trimEnd('\r') }.filter { it.isNotEmpty() }
        val zone = ZoneIdResolver.parseZoneId(lang)
        return when (args.firstOrNull()) {
            "list" -> listSchedules(runner, userId, zone)
            "cancel" -> {
                val id = args.getOrNull(1) ?: return "ERROR: cancel needs an id (from list)"
                val job = runner.repository.findById(id)
                // A job owned by another user gets the same message as a missing id.
                if (job == null || job.userId != userId) "ERROR: no schedule with id $id"
                else {
                    // Status is overwritten whatever it was, so an already cancelled or finished
                    // job can be cancelled again.
                    runner.repository.save(job.copy(status = "CANCELLED"))
                    "CANCELLED $id: ${job.text}"
                }
            }
            "add" -> addSchedule(runner, userId, sessionId, zone, args.drop(1), nowMs, invokedBy ?: "ko")
            else -> "ERROR: unknown command. Use: add | list | cancel <id>"
        }
    }

    /** Value of `--name value`, or null. */
    private fun opt(toks: List<String>, name: String): String? {
        // Only the first occurrence counts, and the next token is taken whatever it is. So `--text
        // --in 5m` gives text `--in`.
        val i = toks.indexOf("--$name")
        return if (i >= 0 && i + 1 < toks.size) toks[i + 1] else null
    }

    private fun addSchedule(
        runner: ScheduleRunner, userId: String, sessionId: String?, zone: ZoneId,
        toks: List<String>, nowMs: Long, invokedBy: String,
    ): String {
        val text = opt(toks, "text")?.trim().orEmpty()
        if (text.isEmpty()) return "ERROR: --text is required (what to remind, or a name for the scheduled run)"

        val wf = opt(toks, "workflow")
        val kind = if (wf != null) "WORKFLOW" else "REMIND"
        if (kind == "WORKFLOW" && !workflowAllowed())
            return "ERROR: scheduled workflow runs need the Basic plan or higher. Reminders (without --workflow) are available. Tell the user."

        val inOpt = opt(toks, "in"); val atOpt = opt(toks, "at"); val cronOpt = opt(toks, "cron")
        // A repeated flag still counts once, because opt reads only its first occurrence.
        val chosen = listOfNotNull(inOpt, atOpt, cronOpt)
        if (chosen.size != 1) return "ERROR: give exactly one of --in, --at, --cron"

        var runAt: Long? = null; var cron: String? = null
        when {
            inOpt != null -> {
                // Example: `10m` adds 10 × 60,000 = 600,000 ms to nowMs. Spaces between number and
                // unit are allowed, and so is uppercase input.
                val m = Regex("^(\\d+)\\s*([mhd])$").matchEntire(inOpt.trim().lowercase())
                    ?: return "ERROR: --in must look like 10m, 2h or 1d (got $inOpt)"
                val n = m.groupValues[1].toLong()
                val unit = when (m.groupValues[2]) { "m" -> 60_000L; "h" -> 3_600_000L; else -> 86_400_000L }
                runAt = nowMs + n * unit
            }
            atOpt != null -> {
                val ldt = parseTime(atOpt.trim(), zone, nowMs)
                    ?: return "ERROR: --at must be like 2026-10-27T09:00, 10-27T09:00 (month-day), 27T09:00 (day), monT15:00 (coming weekday) or next-monT15:00 (next week) in the user's time zone (got $atOpt)"
                // For a local time in a DST gap, java.time shifts it forward. In an overlap it
                // takes the earlier offset.
                runAt = ldt.atZone(zone).toInstant().toEpochMilli()
                // Reject a past time here, visibly; a wrong date needs a correct --at.
                if (runAt <= nowMs)
                    return "ERROR: ${formatEpochMillis(runAt, zone, true)} is already past " +
                        "(now ${formatEpochMillis(nowMs, zone, true)}). If the user gave only a day " +
                        "(\"27일\") or month-day, pass --at 27T09:00 or --at 10-27T09:00 and soltemex " +
                        "picks the next such date. Otherwise ask the user which date they mean."
            }
            else -> {
                cron = cronOpt!!.trim()
                // Only the field count is checked here. The field contents are not validated.
                if (cron.split("\\s+".toRegex()).size != 5)
                    return "ERROR: --cron needs 5 fields (min hour day month weekday), e.g. \"0 6 * * *\""
            }
        }

        val lateRaw = opt(toks, "late")?.uppercase()
        // A missed reminder defaults to DELIVER; a scheduled workflow run defaults to SKIP.
        // A valid explicit --late always wins.
        val defaultLate =
            if (kind == "REMIND") "DELIVER" else "SKIP"
        // Input is uppercased first, so `skip` is accepted. Any other value silently falls back to
        // the kind's default.
        val lateAction = when (lateRaw) {
            "RUN", "SKIP", "DELIVER" -> lateRaw
            else -> defaultLate
        }

        // This is checked before saving the new job. Jobs in any status count, so a user with only
        // cancelled jobs is not "first".
        val isFirst = runner.repository.listByUser(userId).isEmpty()
        val job = ScheduledJob2(
            userId = userId, sessionId = sessionId,
            kind = kind, text = text, workflowId = wf, runAt = runAt, cron = cron,
            timezone = zone.id, latePolicy = lateAction, lang = invokedBy,
        )
        runner.repository.save(job)
        // Only the user's first schedule fires the hook.
        if (isFirst) runCatching { onScheduleAdded() }

        // Return the exact confirmed fire time so the assistant restates it precisely.
        // The user can correct it with cancel + add.
        val when_ = runAt?.let { "${formatEpochMillis(it, zone, true)} (${zone.id})" }
            ?: "cron \"$cron\" (${zone.id}, every match)"
        return buildString {
            appendLine("SCHEDULED ${job.jobId}: ${if (kind == "REMIND") "reminder" else "workflow run ($wf)"} at $when_")
            appendLine("text: $text")
            append("Tell the user the exact confirmed time above (so they can correct it), and that it can be cancelled. ")
            append("Delivery: an in-app and desktop notification at that time. If the app is off then, ")
            append(
                when (lateAction) {
                    "DELIVER" -> "it is delivered when the app starts again."
                    "RUN" -> "it runs when the app starts again."
                    else -> "it is skipped and reported as missed."
                },
            )
        }
    }

    /**
     * Parse a `--at` time. Tries, in order (all interpreted in the user's zone):
     *  1. full ISO `2026-10-27T09:00` / with seconds;
     *  2. forgiving shorthand:
     *     - `10-27T09:00`        month-day → that date (this year, else next year)
     *     - `mon|tue|...T15:00`  coming weekday (`next-` prefix → that weekday next week)
     *     - `27T09:00`           day-of-month → the next occurrence of that day, ~monthly
     * Every shorthand resolves to the **next date after now**, so a bare day the user meant
     * as an upcoming appointment lands in the future instead of being rejected as past.
     */
    fun parseTime(s: String, zone: ZoneId, nowMs: Long): LocalDateTime? {
        // Full ISO is tried first and returned as-is, even when it is in the past. Any parse
        // failure is swallowed and the shorthand forms are tried.
        runCatching { return LocalDateTime.parse(s) }
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone).toLocalDateTime()

        // 10-27T09:00 → month-day
        Regex("""^(\d{1,2})-(\d{1,2})T(\d{1,2}):(\d{2})$""").matchEntire(s)?.let { m ->
            val (mo, d, hh, mm) = m.destructured
            // Only this year and next are tried. So `02-29T09:00` returns null when neither year
            // is a leap year, and an impossible month or day always returns null.
            for (year in now.year..now.year + 1) {
                val candidate = runCatching {
                    LocalDateTime.of(year, mo.toInt(), d.toInt(), hh.toInt(), mm.toInt())
                }.getOrNull() ?: continue
                if (candidate.isAfter(now)) return candidate
            }
            return null
        }
        // mon|tue|… T 15:00 → a coming weekday.
        // A bare weekday = that weekday AFTER today; `next-` prefix = that weekday next week.
        val wdMatch = Regex("""^(next-)?(mon|tue|wed|thu|fri|sat|sun)\s*t(\d{1,2}):(\d{2})$""")
            .matchEntire(s.lowercase())
        if (wdMatch != null) {
            val (next2w, wd, hh, mm) = wdMatch.destructured
            // Enum names are uppercase, so they are lowercased before the prefix match. For
            // example, `mon` matches MONDAY.
            val day = DayOfWeek.entries.first { it.name.lowercase().startsWith(wd) }
            val time = LocalTime.of(hh.toInt(), mm.toInt())
            val date = if (next2w.isNotEmpty())
                // With `next-`, jump to the Monday strictly after today, then to the weekday in
                // that week. Example: today Wednesday, `next-fri` lands 9 days ahead, while bare
                // `fri` lands 2 days ahead. On a Monday, `next-mon` and `mon` both give +7 days.
                now.toLocalDate().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                    .with(TemporalAdjusters.nextOrSame(day))
            else now.toLocalDate().with(TemporalAdjusters.next(day))
            return date.atTime(time)
        }
        // 27T09:00 → day-of-month = next occurrence after now. Walk up to ~13 months so any
        // day resolves (a 31st rolls to the next month that has 31 days).
        Regex("""^(\d{1,2})T(\d{1,2}):(\d{2})$""").matchEntire(s)?.let { m ->
            val (dd, hh, mm) = m.destructured
            // The cursor starts on day 1 so plusMonths never clamps the day. Months lacking that
            // day throw in LocalDateTime.of and are skipped. 13 steps cover this month plus the
            // next 12.
            var cursor = now.withDayOfMonth(1)
            repeat(13) {
                val candidate = runCatching {
                    LocalDateTime.of(cursor.year, cursor.monthValue, dd.toInt(), hh.toInt(), mm.toInt())
                }.getOrNull()
                if (candidate != null && candidate.isAfter(now)) return candidate
                cursor = cursor.plusMonths(1)
            }
            return null
        }
        return null
    }

    private fun listSchedules(runner: ScheduleRunner, userId: String, zone: ZoneId): String {
        // Only ACTIVE jobs are listed. Cancelled ones stay in the repository.
        val jobs = runner.repository.listByUser(userId).filter { it.status == "ACTIVE" }
        if (jobs.isEmpty()) return "NO SCHEDULES (no active reminders or scheduled runs)"
        return buildString {
            appendLine("ACTIVE SCHEDULES ${jobs.size}")
            for (j in jobs) {
                // One-shots render in the job's own stored zone; for cron the pattern itself is shown.
                val when_ = j.runAt?.let { formatEpochMillis(it, ZoneIdResolver.parseZoneId(j.timezone), true) }
                    ?: "cron \"${j.cron}\""
                // Fields are tab-separated in the order id, kind, time, text.
                appendLine("${j.jobId}\t${j.kind}\t$when_\t${j.text}")
            }
        }.trimEnd()
    }
}
