/*
 * Parses a job command given one argument per line, then either starts a background command
 * through the conversational governor or reports on jobs in JobRegistry for the calling user. For
 * run and serve, everything after "--" becomes one shell command string, and stdin text can be
 * attached to it as a heredoc. serve then probes the given port on localhost until it opens, the
 * job exits, or 60 seconds pass. status, logs and wait share a per-turn record of running jobs
 * already checked, so a second check in the same turn returns an instruction to end the turn
 * instead of output.
 */
package io.soltemex.server.background

import io.soltemex.jobs.JobRecord
import io.soltemex.jobs.JobRegistry
import io.soltemex.jobs.JobStatus
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.server.routes.ChatResumeJobs
import java.net.InetSocketAddress
import java.net.Socket
import java.util.WeakHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * `soltemex-job` 명령: run/serve/status/logs/wait/then/cancel/list.
 * run/serve 는 백그라운드 작업을 시작하고, 나머지는 JobRegistry 의 상태를 돌려준다.
 */
object JobCommand {

    /**
     * Returns the token after the first occurrence of name, e.g. ["x","--tail","20"] gives "20"; a
     * missing flag or one in the last position gives null.
     */
    private fun opt(args: List<String>, name: String): String? =
        args.indexOf(name).let { if (it >= 0 && it + 1 < args.size) args[it + 1] else null }

    /**
     * Maps the session's active turn Job to the job ids already checked in that turn. Weak keys
     * let an entry go once that Job is no longer referenced elsewhere. The map is locked for
     * lookup, and each set is locked on itself.
     */
    private val checkedInTurn = WeakHashMap<Job, MutableSet<String>>()

    // run/serve 의 `-- cmd` 뒤에 `<<'SOLTEMEX_STDIN_EOF'` heredoc 을 붙여 stdinText 를 명령의 stdin 으로 공급한다.
    internal fun attachStdin(args: MutableList<String>, stdinText: String) {
        val cmd = args.firstOrNull()
        if (cmd != "run" && cmd != "serve") return
        val dd = args.indexOf("--")
        if (dd < 0 || dd + 1 >= args.size) return
        // `-- X Y` 를 한 토큰 `X Y <<'EOF'\n…\nEOF` 로 합친다.
        val command = commandAfterDashes(args)!!
        // Drops every token after "--", e.g. ["run","--","cat","a b"] becomes ["run","--","cat 'a
        // b' <<'SOLTEMEX_STDIN_EOF'…"].
        while (args.size > dd + 1) args.removeAt(args.size - 1)
        // Trailing newlines are trimmed so the terminator sits on its own line right after the
        // text. The quoted delimiter keeps the shell from expanding the body.
        args.add(command + " <<'SOLTEMEX_STDIN_EOF'\n${stdinText.trimEnd('\n')}\nSOLTEMEX_STDIN_EOF")
    }

    // `--` 이후의 사용자 커맨드를 한 줄로 만든다. 단일 인자면 그대로 전달하고,
    // 여러 인자면 각각 인용해 공백으로 잇는다.
    internal fun commandAfterDashes(args: List<String>): String? {
        val dd = args.indexOf("--")
        if (dd < 0 || dd + 1 >= args.size) return null
        val rest = args.drop(dd + 1)
        // A single token passes unquoted, so a whole shell line with pipes still works. Multiple
        // tokens are each quoted, e.g. ["echo","it's"] gives echo 'it'\''s'.
        return if (rest.size == 1) rest[0] else rest.joinToString(" ") { quoteArg(it) }
    }

    /** A token as the shell reads it back: safe words as they are, anything else single-quoted. */
    private fun quoteArg(s: String): String =
        if (s.isNotEmpty() && s.all { it.isLetterOrDigit() || it in "_./:=@%+,-" }) s
        else "'" + s.replace("'", "'\\''") + "'"

    /**
     * Elapsed time counts to now while the job has no end time, e.g. 125 s gives "2m5s". A
     * progress hint is shown only for RUNNING jobs that have one. Port and exit code are appended
     * only when set.
     */
    private fun describe(r: JobRecord): String {
        val elapsed = ((r.endedAt ?: System.currentTimeMillis()) - r.startedAt) / 1000
        val e = "${elapsed / 60}m${elapsed % 60}s"
        val pct = if (r.status == JobStatus.RUNNING)
            JobRegistry.progressHint(r.id)?.let { " $it%" }.orEmpty() else ""
        return "${r.id}\t${r.status}$pct\t$e\t${r.kind}\t${r.name}" +
            (r.port?.let { "\tport $it" } ?: "") +
            (r.exitCode?.let { "\texit $it" } ?: "")
    }

    /** 턴이 진행 중이면 해당 잡을 '이번 턴에 확인됨'으로 표시 → 다음 확인에서 종료 유도. */
    internal fun markReported(sessionId: String, jobId: String) {
        // With no active turn nothing is recorded.
        val turn = ChatResumeJobs.activeJob(sessionId) ?: return
        val seen = synchronized(checkedInTurn) {
            checkedInTurn.getOrPut(turn) { mutableSetOf() }
        }
        synchronized(seen) { seen.add(jobId) }
    }

    /**
     * 에이전트 폴링 가드 — 같은 턴에 RUNNING 잡을 두 번째로 확인하면 대기 대신 턴을 끝내라는 응답을 돌려준다.
     * 잡이 이미 끝났거나 진행 중인 턴이 없으면 null.
     */
    private fun polled(sessionId: String, r: JobRecord): String? {
        // Shares checkedInTurn with markReported, so a job already marked in this turn is stopped
        // even at its first poll.
        if (r.status != JobStatus.RUNNING) return null
        val job = ChatResumeJobs.activeJob(sessionId) ?: return null
        val seen = synchronized(checkedInTurn) {
            checkedInTurn.getOrPut(job) { mutableSetOf() }
        }
        val first = synchronized(seen) { seen.add(r.id) }
        // On the first check the id is recorded and null lets the caller show its normal output.
        if (first) return null
        return "STILL RUNNING ${r.id} — you already checked it in this turn. " +
            "Do not poll: end this turn now with DONE, telling the user it is running in the " +
            "background and that soltemex will continue this request automatically when it ends."
    }

    suspend fun run(userId: String, sessionId: String, lines: List<String>): String {
        // Each line is one argument; blank lines are dropped and CR endings trimmed.
        val toks = lines.map { it.trimEnd('\r') }.filter { it.isNotEmpty() }.toMutableList()
        // --stdin-text "<text>": 텍스트를 명령의 stdin 으로 넘긴다(run/serve 만).
        val si = toks.indexOf("--stdin-text")
        val stdinText: String? = if (si >= 0 && si + 1 < toks.size) {
            val v = toks[si + 1].replace("\r\n", "\n")
            // The value is removed before the flag so index si still points at the flag.
            toks.removeAt(si + 1); toks.removeAt(si); v } else null
        // Only run and serve take the text; for any other subcommand attachStdin returns and the
        // text is dropped.
        if (stdinText != null) attachStdin(toks, stdinText)   // heredoc 삽입을 재사용
        val sub = toks.firstOrNull()
            ?: return "ERROR: usage: soltemex-job run|serve|status|logs|cancel|list|then|wait"
        val args = toks.drop(1)

        return when (sub) {
            "list" -> {
                // At most the first 15 records in the order JobRegistry.list returns.
                val all = JobRegistry.list(userId).take(15)
                if (all.isEmpty()) "NO JOBS" else "JOBS ${all.size}\n" + all.joinToString("\n") { describe(it) }
            }
            "run", "serve" -> start(userId, sessionId, sub == "serve", args)
            "cancel" -> {
                val r = owned(userId, args.firstOrNull()) ?: return "ERROR: no job ${args.firstOrNull()}"
                if (r.status != JobStatus.RUNNING) "NOT RUNNING ${r.id} (${r.status})"
                else if (JobRegistry.cancel(r.id)) "CANCELLED ${r.id}: ${r.name} — any file it was writing is incomplete"
                else "ERROR: could not stop ${r.id}"
            }
            "logs" -> {
                val r = owned(userId, args.firstOrNull()) ?: return "ERROR: no job ${args.firstOrNull()}"
                polled(sessionId, r)?.let { return it }
                // "--tail 1000" becomes 400 and "0" becomes 1; a missing or non-numeric value
                // gives 50.
                val n = opt(args, "--tail")?.toIntOrNull()?.coerceIn(1, 400) ?: 50
                "LOGS ${r.id} (last $n lines)\n" +
                    JobRegistry.tail(r.id).trimEnd().lines().takeLast(n).joinToString("\n") +
                    if (r.status == JobStatus.RUNNING) onceNote else ""
            }
            "status" -> {
                // The first token not starting with "--" is the id. With no id, all running jobs
                // are listed, and no polling guard applies.
                val id = args.firstOrNull { !it.startsWith("--") }
                if (id == null) {
                    val running = JobRegistry.runningIn(userId)
                    if (running.isEmpty()) "NO RUNNING JOBS"
                    else "RUNNING JOBS ${running.size}\n" + running.joinToString("\n") { describe(it) }
                } else {
                    val r = owned(userId, id) ?: return "ERROR: no job $id"
                    polled(sessionId, r)?.let { return it }
                    describe(r) + "\nlast output:\n" +
                        JobRegistry.tail(r.id).trimEnd().lines().takeLast(8).joinToString("\n") +
                        if (r.status == JobStatus.RUNNING) onceNote else ""
                }
            }
            "wait" -> {
                val r = owned(userId, args.firstOrNull()) ?: return "ERROR: no job ${args.firstOrNull()}"
                polled(sessionId, r)?.let { return it }
                // Accepts digits followed by s or m, e.g. "90s" gives 90000 and "10m" is capped to
                // 300000. Any other form gives 60000.
                val maxMs = opt(args, "--max")?.let {
                    "^(\\d+)([sm])$".toRegex().matchEntire(it)
                        ?.let { m -> m.groupValues[1].toLong() * if (m.groupValues[2] == "m") 60000 else 1000 }
                }?.coerceAtMost(300_000) ?: 60_000
                val deadline = System.currentTimeMillis() + maxMs
                // Polls once a second; a record that disappears has a null status, which also ends
                // the loop.
                while (System.currentTimeMillis() < deadline
                    && JobRegistry.get(r.id)?.status == JobStatus.RUNNING
                ) delay(1000)
                // Falls back to the earlier snapshot if the record is gone.
                val now = JobRegistry.get(r.id) ?: r
                if (now.status == JobStatus.RUNNING)
                    "STILL RUNNING ${now.id} after waiting ${maxMs / 1000}s — do not wait longer; it will continue in the background"
                else "FINISHED ${describe(now)}\nlast output:\n" +
                    JobRegistry.tail(now.id).trimEnd().lines().takeLast(10).joinToString("\n")
            }
            "then" -> {
                val r = owned(userId, args.firstOrNull()) ?: return "ERROR: no job ${args.firstOrNull()}"
                val note = opt(args, "--do")?.trim().orEmpty()
                if (note.isEmpty()) return "ERROR: then <id> --do \"<what to do when it finishes>\""
                // Overwrites any earlier note, and the job's status is not checked.
                JobRegistry.update(r.id) { it.copy(resumeNote = note) }
                "THEN ${r.id}: when it finishes, soltemex continues in this session with: \"$note\""
            }
            else -> "ERROR: unknown subcommand $sub"
        }
    }

    private suspend fun start(userId: String, sessionId: String, service: Boolean, args: List<String>): String {
        val cmd = commandAfterDashes(args)
            ?: return "ERROR: put the command after --, e.g. \"\$SOLTEMEX_JOB\" run --name iso -- curl -L -o a.iso https://…"
        // The per-user limit is checked before the port and session, so a full user gets this
        // error first.
        if (JobRegistry.runningCount(userId) >= JobRegistry.maxPerUser)
            return "ERROR: ${JobRegistry.maxPerUser} background jobs are already running for this user — " +
                "wait for one to finish or cancel one. Tell the user."
        val port = opt(args, "--port")?.toIntOrNull()
        if (service && port == null) return "ERROR: serve needs --port <port the service listens on>"
        val session = SoltemexRegistry.sessionManager.getSession(sessionId) ?: return "ERROR: session not found"
        // A session whose shell runs before its first turn gets its owner here, as a turn gives it.
        if (session.userId == null) session.userId = userId.toLongOrNull()

        val r = SoltemexRegistry.conversationalGovernor.startJobCommand(
            session = session, command = cmd, name = opt(args, "--name"),
            kind = if (service) "SERVICE" else "TASK", port = port,
            resume = "--no-resume" !in args)
        // A null jobId means the governor finished the command without backgrounding it; the
        // output is cut to its last 2000 characters.
        val jobId = r.jobId
            ?: return "FINISHED IMMEDIATELY (not a background job) — exit ${r.exitCode}\n" + r.stdout.takeLast(2000)

        if (!service) return "JOB $jobId RUNNING — started in the background. When it finishes, soltemex notifies the " +
            "user${if ("--no-resume" in args) "." else " and continues this request in this session."} " +
            "Do not use its output until then. Status: \"\$SOLTEMEX_JOB\" status $jobId"

        // 서비스: "실행됨"을 약속하지 않고 포트가 실제로 열릴 때까지 확인.
        val deadline = System.currentTimeMillis() + 60_000
        // Each round first stops if the job left RUNNING, then tries a TCP connect with a 500 ms
        // timeout. port is non-null because serve returned earlier without one.
        while (System.currentTimeMillis() < deadline) {
            val st = JobRegistry.get(jobId)?.status
            if (st != JobStatus.RUNNING)
                return "SERVICE $jobId EXITED ($st) before opening port $port — it is NOT running.\n" +
                    "last output:\n" + JobRegistry.tail(jobId).trimEnd().lines().takeLast(15).joinToString("\n")
            val open = runCatching {
                Socket().use {
                    it.connect(InetSocketAddress("127.0.0.1", port!!), 500)
                }
            }.isSuccess
            if (open)
                return "SERVICE $jobId RUNNING — port $port is open (http://127.0.0.1:$port). " +
                    "It keeps running in the background; stop it with \"\$SOLTEMEX_JOB\" cancel $jobId"
            delay(1000)
        }
        return "SERVICE $jobId started but port $port is NOT open after 60s — do not claim it is running. " +
            "Check: \"\$SOLTEMEX_JOB\" logs $jobId"
    }

    /**
     * A null id, an unknown id and another user's job all give null, so callers report them with
     * the same "no job" error.
     */
    private fun owned(userId: String, id: String?): JobRecord? {
        val r = JobRegistry.get(id ?: return null) ?: return null
        return if (r.userId == userId) r else null
    }

    /**
     * Appended to logs and status output for RUNNING jobs; it pairs with the polling guard that
     * answers a second check.
     */
    private const val onceNote =
        "\n(Checked once. Do not check this job again in this turn — finish with DONE; soltemex continues this request when it ends.)"
}
