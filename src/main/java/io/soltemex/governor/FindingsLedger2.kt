package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.PathResolver
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.launch

object FindingsLedger2 {

    private const val findingsFileName = ".soltemex-findings.md"
    private const val maxLedgerChars = 20_000

    /* Latest ledger update job per session id; each new update chains behind it. */
    private val activeUpdates = ConcurrentHashMap<String, Job>()
    /**
     * SupervisorJob keeps one failed update from cancelling the other sessions' updates in this
     * scope, and Dispatchers.IO runs the file reads and writes and the model call off the caller's
     * thread.
     */
    private val ledgerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── File access ─────────────────────────────────────────────────────────

    fun ledgerFile(session: ChatSession): File? {
        // With no resolvable workspace the file is null, and every reader and writer below turns
        // into a no-op.
        val workspace = PathResolver.currentWorkspacePath(
            session.lastMessageAt?.toString(), session.sessionId
        ) ?: return null
        return File(workspace, findingsFileName)
    }

    /**
     * A missing file or a failed read yields "", so callers treat "no ledger" and "unreadable
     * ledger" alike.
     */
    fun readLedger(session: ChatSession): String =
        runCatching { ledgerFile(session)?.takeIf { it.exists() }?.readText() }
            .getOrNull().orEmpty().trim()

    /**
     * Per-session barrier for the async update: waits up to [timeoutMs] for the
     * session's running ledger update to finish.
     * Timeout falls back to the current ledger; the update still applies afterwards.
     */
    suspend fun waitForPendingUpdate(session: ChatSession, timeoutMs: Long = 60_000) {
        val job = activeUpdates[session.sessionId] ?: return
        // An update that has already finished needs no wait. On timeout the job is not cancelled.
        if (!job.isActive) return
        val start = System.currentTimeMillis()
        kotlinx.coroutines.withTimeoutOrNull(timeoutMs) { job.join() }
        println("[FINDINGS] waited ${System.currentTimeMillis() - start}ms for the previous ledger update sid=${session.sessionId.take(8)}")
    }

    // ── Background ledger update (fire-and-forget) ──────────────────────────

    /**
     * Merge this turn's confirmed results into the ledger. Runs detached from the
     * request. Reads the freshest ledger at update time, so back-to-back requests
     * serialize: each update sees the previous one's output.
     */
    fun scheduleLedgerUpdate(
        session: ChatSession,
        provider: LlmProvider?,
        modelId: String,
        userPrompt: String,
        assistantAnswer: String,
        rawExecutionOutput: String
    ) {
        // Without a provider, or with no output from executed code, nothing is recorded for this
        // turn.
        if (provider == null || rawExecutionOutput.isBlank()) return
        val sessionKey = session.sessionId
        // Each job joins the job that was stored when it was scheduled, so one session's updates
        // apply in scheduling order. Errors are caught inside each job, so a failed update never
        // stops the chain behind it.
        val previous = activeUpdates[sessionKey]
        val job = ledgerScope.launch {
            /* Chain behind the previous update for this session. */
            previous?.join()
            try {
                runLedgerUpdate(session, provider, modelId, userPrompt, assistantAnswer, rawExecutionOutput)
            } catch (e: Throwable) {
                println("[FINDINGS] update failed: ${e.message?.take(120)}")
            }
        }
        activeUpdates[sessionKey] = job
    }

    private suspend fun runLedgerUpdate(
        session: ChatSession,
        provider: LlmProvider,
        modelId: String,
        userPrompt: String,
        assistantAnswer: String,
        rawExecutionOutput: String
    ) {
        val file = ledgerFile(session) ?: return
        val existing = readLedger(session)

        val updateStart = System.currentTimeMillis()
        val response = provider.call(
            LlmRequest(
                action = LlmAction.COMPLETE,
                input = buildString {
                    appendLine("## Current ledger")
                    appendLine(existing.ifBlank { "(empty)" })
                    appendLine()
                    appendLine("## This turn — user request")
                    appendLine(userPrompt.take(1_500))
                    appendLine()
                    appendLine("## This turn — raw outputs of the code that ran")
                    // Per-turn inputs are capped at 1,500, 24,000 and 4,000 chars. The ledger
                    // itself is bounded by maxLedgerChars.
                    appendLine(rawExecutionOutput.take(24_000))
                    appendLine()
                    appendLine("## This turn — the assistant's answer (may contain mistakes; the raw outputs win)")
                    append(assistantAnswer.take(4_000))
                },
                modelId = modelId,
                maxTokens = 4_000,
                hints = mapOf("temperature" to "0"),
                timeoutMs = 90_000,
                systemPrompt = GovernorPrompt.loadSection("cmd-agent-sections", "FINDINGS_LEDGER_UPDATE"),
                flowId = "FINDINGS_LEDGER_UPDATE"
            )
        )
        // Strip the markdown-fence wrapping a chat model puts around file output.
        val cleaned = response.content.trim()
            .removePrefix("```markdown").removePrefix("```").removeSuffix("```").trim()
        /* A malformed response must never overwrite the ledger. Require the format marker. */
        if (!cleaned.contains("## Current findings")) {
            println("[FINDINGS] update ignored — unexpected format (${cleaned.take(80)})")
            return
        }
        var merged = mergeLedger(existing, cleaned)

        // Action lines recorded in the ledger while this update ran may be missing from the
        // model's rewrite. Re-append any action line of the current ledger that was not in
        // the ledger this update started from and that the merged result no longer carries.
        val recorded = readLedger(session).lines()
            .filter { l ->
                l.trimStart().startsWith("- [actions]") &&
                    l !in existing.lines() &&
                    merged.contains(l.trim()).not()
            }
        if (recorded.isNotEmpty()) {
            // Re-added lines go directly under the findings heading. If the model dropped that
            // heading, the block is put in front.
            val resultsBlock = "## Current findings\n" + recorded.joinToString("\n")
            merged = if (merged.contains("## Current findings"))
                merged.replace("## Current findings", resultsBlock)
            else
                resultsBlock + "\n" + merged
            println("[FINDINGS] kept ${recorded.size} action line(s) written during the update")
        }

        // A "NOT executed" line is wrong once the same action ran. Drop the stale NOT lines
        // for actions that now have an EXECUTED line.
        val executedActions = merged.lines()
            .filter { it.contains(": EXECUTED after the user approved") }
            .map { it.trim().substringBefore(": EXECUTED") }
        if (executedActions.isNotEmpty()) {
            merged = merged.lines().filterNot { line ->
                line.contains("NOT executed") &&
                    executedActions.any { line.trim().startsWith(it) }
            }.joinToString("\n")
        }

        file.parentFile?.mkdirs()
        // Trimming before every write keeps the file at or under maxLedgerChars. The log below
        // reports the untrimmed length.
        file.writeText(trimLedger(merged))
        println("[FINDINGS] ledger updated sid=${session.sessionId.take(8)} ${existing.length}→${merged.length}자 (${System.currentTimeMillis() - updateStart}ms)")
    }

    /**
     * The update model rewrites the whole ledger and may drop existing lines.
     * Reparse its output by section and line — then put back any old bullet line
     * whose key the output no longer carries, unless most of its numeric values
     * are still present in the output.
     */
    private fun mergeLedger(old: String, updated: String): String {
        // A blank old ledger has nothing to restore, so the model output is used as is.
        if (old.isBlank()) return updated
        val updatedValues = updated.lowercase()
        val sections = LinkedHashMap<String, MutableList<String>>()
        var current = ""
        for (line in updated.lines()) {
            // Lines that come before any heading are grouped under the "" key. A repeated heading
            // folds into a single group.
            if (line.startsWith("## ")) { current = line.trim(); sections.getOrPut(current) { mutableListOf() }; continue }
            sections.getOrPut(current) { mutableListOf() }.add(line)
        }
        var restored = 0
        current = ""
        for (line in old.lines()) {
            if (line.startsWith("## ")) { current = line.trim(); continue }
            if (!line.trimStart().startsWith("-")) continue
            val key = actionKey(line)
            // Keys shorter than 4 chars are never restored. A key found anywhere in the output,
            // even as a substring, counts as carried over.
            if (key.length < 4 || key in updatedValues) continue
            // Only numbers after the first colon count, with commas removed and a trailing dot
            // dropped, and each must have at least two digits. For "revenue: 1,234.5 and 7" this
            // gives ["1234.5"].
            val numbers = Regex("\\d[\\d,]*\\.?\\d*").findAll(line.substringAfter(":"))
                .map { it.value.replace(",", "").trimEnd('.') }
                .filter { it.replace(".", "").length >= 2 }
                .toList()
            if (numbers.isNotEmpty()) {
                val matched = numbers.count { it in updatedValues.replace(",", "") }
                if (matched * 10 >= numbers.size * 6) continue // 60% of the confirmed values carried on
            }
            // A restored line goes back under its old heading. If that heading is gone, it is
            // appended as a new section at the end.
            sections.getOrPut(current) { mutableListOf() }.add(line)
            restored++
        }
        // Model output stays byte-for-byte unless a line was restored. Rebuilding from sections
        // also drops blank lines.
        if (restored == 0) return updated
        println("[FINDINGS] restored $restored line(s) the update dropped")
        return sections.entries.joinToString("\n") { (h, ls) ->
            (if (h.isBlank()) "" else h + "\n") + ls.filter { it.isNotBlank() }.joinToString("\n") + "\n"
        }.trim()
    }

    private fun trimLedger(content: String): String {
        // A ledger already within the limit is returned unchanged.
        if (content.length <= maxLedgerChars) return content
        val sections = LinkedHashMap<String, MutableList<String>>()
        var current = ""
        for (line in content.lines()) {
            if (line.startsWith("## ")) {
                current = line.trim()
                sections.getOrPut(current) { mutableListOf() }
                continue
            }
            sections.getOrPut(current) { mutableListOf() }.add(line)
        }
        /* Superseded lines are shed first. Current findings follow, one line at a
           time: the oldest line of the largest [tag] group goes first. */
        fun measure(): Int = sections.entries.sumOf { (h, ls) -> h.length + 1 + ls.sumOf { it.length + 1 } }
        // Lines are removed from the top of the section.
        sections["## Superseded values (do not use)"]?.let { while (measure() > maxLedgerChars && it.isNotEmpty()) it.removeAt(0) }
        sections["## Current findings"]?.let { list ->
            while (measure() > maxLedgerChars && list.isNotEmpty()) {
                // For example, with 5 [sales] lines and 2 [actions] lines, the first [sales] line
                // is removed. Untagged lines form one "" group, and a tie goes to the group seen
                // first.
                val biggest = list.groupBy { sectionIdOf(it) }.maxByOrNull { it.value.size }?.key ?: break
                // [actions] lines are kept newest-first, so their oldest line is the last one.
                val idx = (if (biggest == "actions") list.indexOfLast { sectionIdOf(it) == biggest }
                    else list.indexOfFirst { sectionIdOf(it) == biggest }).takeIf { it >= 0 } ?: break
                list.removeAt(idx)
            }
        }
        println("[FINDINGS] ledger over $maxLedgerChars chars — trimmed oldest superseded/current lines")
        return sections.entries.joinToString("\n") { (h, ls) ->
            (if (h.isBlank()) "" else h + "\n") + ls.filter { it.isNotBlank() }.joinToString("\n") + "\n"
        }.trim().take(maxLedgerChars)
    }

    // ── Governed action outcomes ────────────────────────────────────────────

    /**
     * Record that an approved action actually ran, replacing any "NOT executed"
     * line for the same action.
     */
    fun recordExecutedAction(session: ChatSession, actionSummary: String, success: Boolean) {
        val file = ledgerFile(session) ?: return
        runCatching {
            val existing = readLedger(session)
            // Newlines become spaces so the entry stays one bullet. Colons become "∶" so that
            // actionKey and the ": EXECUTED" split only ever see the colon appended here.
            val line = "- [actions] ${actionSummary.replace("\n", " ").replace(":", "∶").take(300)}" +
                ": EXECUTED after the user approved it — " + if (success) "succeeded" else "FAILED (see output)"
            /* Supersede a stale "NOT executed" line for the same action instead of
               keeping both. */
            val action = line.substringBefore(": EXECUTED")
            // A NOT line matches only if its text begins with this same "- [actions] <summary>"
            // prefix.
            val filtered = existing.lines().filterNot { l ->
                l.trim().startsWith(action) && l.contains("NOT executed")
            }.joinToString("\n")
            // The newest action goes first under the heading. With no heading, a new findings
            // heading is put at the top.
            val updated = if (filtered.contains("## Current findings")) {
                filtered.replace("## Current findings", "## Current findings\n$line")
            } else {
                "## Current findings\n$line\n$filtered"
            }
            file.parentFile?.mkdirs()
            file.writeText(trimLedger(updated))
            println("[FINDINGS] noted executed action: ${actionSummary.take(80)} ok=$success")
        }
    }

    /**
     * Record that an action was described to the user but NOT executed because the
     * user did not approve it. The resolution text is included verbatim.
     */
    fun recordNotExecutedAction(session: ChatSession, resolution: String) {
        val file = ledgerFile(session) ?: return
        // Any read or write failure here is dropped without a log line.
        runCatching {
            val existing = readLedger(session)
            val line = "- [actions] ${resolution.replace("\n", " ").replace(":", "∶").take(300)}" +
                ": NOT executed — the user did not approve it, nothing was changed"
            val updated = if (existing.contains("## Open questions")) {
                existing.replace("## Open questions", "## Open questions\n$line")
            } else {
                (if (existing.isBlank()) "## Current findings\n" else existing + "\n") +
                    "## Open questions\n$line"
            }
            file.parentFile?.mkdirs()
            file.writeText(trimLedger(updated))
            println("[FINDINGS] noted not-executed action: ${resolution.take(80)}")
        }
    }

    // ── Prompt context ──────────────────────────────────────────────────────

    fun ledgerContext(session: ChatSession): String {
        val ledger = readLedger(session)
        if (ledger.isBlank()) return ""
        return "## Findings ledger of this conversation " +
            "(latest confirmed results from code that actually ran — use these values; " +
            "never use a superseded value; a rejected hypothesis is not a cause. " +
            "This ledger is internal: never name it to the user — say \"the earlier analysis\" / \"앞선 분석\" instead)\n$ledger"
    }

    /**
     * For example, "- [actions] deploy: EXECUTED …" gives "[actions] deploy".
     */
    private fun actionKey(line: String): String =
        line.removePrefix("-").trim().substringBefore(":").trim().lowercase()

    /** Group attribution for trimming: the bracketed [tag] of a bullet line, not the section title. */
    private fun sectionIdOf(line: String): String =
        Regex("^-\\s*\\[([^\\]]{1,40})]").find(line.trim())?.groupValues?.get(1).orEmpty()
}
