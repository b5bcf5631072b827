package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.PathResolver
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 동적 Findings 원장 — 대화 중 코드가 만들어낸 근거({workspace}/.soltemex-findings.md)를 누적한다.
 *
 * 이 원장은 턴이 끝날 때마다 LLM으로 압축 갱신되고, block()을 통해 이후 턴의 프롬프트에 들어간다.
 *
 * 코드가 실제 실행한 출력만 근거. 어시스턴트의 해석문은 보조일 뿐.
 * 실패는 조용히 삼켜진다.
 */
object FindingsLedger {

    private const val FILE_NAME = ".soltemex-findings.md"
    private const val MAX_CHARS = 20_000
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 세션별 최신 갱신 Job — 턴 시작 시 awaitPending()이 끝나길 기다릴 때 쓴다.
    private val pending = ConcurrentHashMap<String, Job>()

    fun file(session: ConversationSession): File? {
        val wsPath = PathResolver.currentWorkspacePath(
            userId = session.userId?.toString(),
            sessionId = session.sessionId
        ) ?: return null
        return File(wsPath, FILE_NAME)
    }

    /**
     * A read error or missing file gives "".
     */
    fun text(session: ConversationSession): String = runCatching {
        val f = file(session)
        if (f != null && f.exists()) f.readText().trim() else ""
    }.getOrDefault("")

    /**
     * 직전 백그라운드 갱신이 끝나길 기다린다 — 턴 시작 시 호출. 무한 대기는 없다 — 타임아웃이면
     * 진행한다(원장은 이전 상태로 쓰인다).
     */
    suspend fun awaitPending(session: ConversationSession, maxWaitMs: Long = 60_000L) {
        val job = pending[session.sessionId] ?: return
        // A finished job means there is nothing to wait for. On timeout, withTimeoutOrNull returns
        // null and the turn proceeds.
        if (!job.isActive) return
        val t0 = System.currentTimeMillis()
        withTimeoutOrNull(maxWaitMs) { job.join() }
        println("[FINDINGS] waited ${System.currentTimeMillis() - t0}ms for the previous ledger update sid=${session.sessionId.take(8)}")
    }

    /**
     * 턴 종료 후 호출(fire-and-forget). 원장을 LLM으로 RMW 갱신한다. 실패 시 조용히 건너뜀.
     * @param userMessage 사용자의 요청
     * @param answer 어시스턴트의 최종 답변(맥락 — 단, 실제 stdout이 우선한다는 지시가 붙는다)
     * @param newOutputs 이번 턴에 실제 실행된 코드의 stdout 묶음
     */
    fun launchUpdate(
        session: ConversationSession,
        llm: LlmProvider?,
        model: String,
        userMessage: String,
        answer: String,
        newOutputs: String,
    ) {
        if (llm == null) return
        if (newOutputs.isBlank()) return // 이번 턴에 새 근거가 없으면 건드리지 않는다
        // Each update waits for the session's previous one, so updates run one at a time in launch
        // order. Only the newest job is stored, and waiting on it also waits on the whole chain.
        val prev = pending[session.sessionId]
        val job = scope.launch {
            prev?.join() // 직전 갱신이 끝난 뒤에 원장을 읽고 쓴다
            try {
                update(session, llm, model, userMessage, answer, newOutputs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                println("[FINDINGS] update skipped: ${e.message}")
            }
        }
        pending[session.sessionId] = job
    }

    private suspend fun update(
        session: ConversationSession, llm: LlmProvider, model: String,
        userMessage: String, answer: String, newOutputs: String
    ) {
        val ledgerFile = file(session) ?: return
        val current = text(session)
        val t0 = System.currentTimeMillis()

        val system = GovernorPrompt.loadSection("cmd-agent-sections", "FINDINGS_LEDGER_UPDATE")
        val userMsg = buildString {
            append("## Current ledger\n")
            append(current.ifBlank { "(empty)" })
            append("\n\n## This turn — user request\n")
            // Inputs are truncated to bound the prompt size.
            append(userMessage.take(1_500))
            append("\n\n## This turn — raw outputs of the code that ran\n")
            append(newOutputs.take(24_000))
            append("\n\n## This turn — the assistant's answer (may contain mistakes; the raw outputs win)\n")
            append(answer.take(4_000))
        }

        val request = LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = userMsg,
            model = model,
            maxTokens = 4_000,
            params = mapOf("temperature" to "0"), // 결정적 — 근거 압축이지 창작이 아니다
            timeoutMs = 90_000,
            systemPrompt = system,
            purpose = "FINDINGS_LEDGER_UPDATE",
        )
        val output = llm.call(request).content.trim()
        // Strips a markdown code fence if the model wrapped its answer in one.
        val newLedger = output.removePrefix("```markdown").removePrefix("```").removeSuffix("```").trim()
        // Output without the expected heading is discarded, and the old ledger remains in use.
        if (newLedger.contains("## Current findings").not()) {
            println("[FINDINGS] update ignored — unexpected format (${newLedger.take(80)})")
            return
        }

        // 후처리 (텍스트 정책은 코드로 집행):
        // (1) 업데이터가 드롭한 라인 복구 (2) 갱신 중 기록된 액션 라인 보존 (3) 승인 실행된 명령의 "미실행" 라인 제거.
        var merged = keepDroppedLines(current, newLedger)
        // The file is read again after the LLM call. Action lines that
        // noteExecuted/noteNotExecuted wrote meanwhile are not in `current`, and the LLM output
        // would otherwise overwrite them.
        val latest = text(session) // LLM 호출 중 append된 라인을 다시 읽어 병합
        val currentLines = current.lines().filter { it.isNotBlank() }.toSet()
        val addedActions = latest.lines()
            .filter { it.trimStart().startsWith("- [actions]") && it !in currentLines && it.trim() !in merged }
        if (addedActions.isNotEmpty()) {
            merged = if (merged.contains("## Current findings")) {
                merged.replace("## Current findings", "## Current findings\n" + addedActions.joinToString("\n"))
            } else {
                "## Current findings\n" + addedActions.joinToString("\n") + "\n" + merged
            }
            println("[FINDINGS] kept ${addedActions.size} action line(s) written during the update")
        }
        // (3) 승인 실행이 기록된 명령은 "미실행" 라인으로 되살리지 않는다.
        val executedHeads = merged.lines()
            .filter { it.contains(": EXECUTED after the user approved") }
            .map { it.trim().substringBefore(": EXECUTED") }
        if (executedHeads.isNotEmpty()) {
            // Matching is by prefix on the trimmed line, so any NOT-executed line starting with an
            // executed command's head is removed.
            merged = merged.lines().filterNot { l -> l.contains("NOT executed") && executedHeads.any { l.trim().startsWith(it) } }
                .joinToString("\n")
        }

        ledgerFile.parentFile?.mkdirs()
        ledgerFile.writeText(fitToLimit(merged))
        println("[FINDINGS] ledger updated sid=${session.sessionId.take(8)} ${current.length}→${merged.length}자 (${System.currentTimeMillis() - t0}ms)")
    }

    // ── 코드 보호 텍스트 정책 ──

    /**
     * 기존 원장의 각 "-" 라인에 대해, 그 라인의 머리키(":" 앞 식별자)가 새 원장에 없으면 복구한다.
     * 같은 키가 살아있으면 드롭을 존중한다(supersede 경로 보존). 복구 라인은 원래 섹션으로 되돌린다.
     */
    private fun keepDroppedLines(old: String, s: String): String {
        if (old.isBlank()) return s
        val newText = s.lowercase() // substring 판정용 소문자 사본 — 복구 라인은 원문(와 그 근거 수치) 그대로 유지
        var cur = ""
        val sections = linkedMapOf<String, MutableList<String>>()
        fun push(k: String, l: String) { sections.getOrPut(k) { mutableListOf() }.add(l) }
        for (l in s.lines()) {
            if (l.startsWith("## ")) { cur = l.trim(); sections.getOrPut(cur) { mutableListOf() } }
            else push(cur, l)
        }
        var restored = 0
        cur = ""
        for (l in old.lines()) {
            if (l.startsWith("## ")) { cur = l.trim(); continue }
            if (!l.trimStart().startsWith("-")) continue
            val h = headOf(l)
            // Heads shorter than 4 chars are never restored. A head that still appears anywhere in
            // the new ledger (case-insensitive substring) counts as a deliberate supersede.
            if (h.length < 4 || h in newText) continue // 짧은 키(오판 위험)는 보호 안 함; 키가 살아있으면 supersede 존중
            // 드롭 라인의 수치 대부분(60% 이상)이 새 원장에 남아 있으면 supersede로 보고, 아니면 과삭제 → 복구.
            val nums = Regex("""\d[\d,]*\.?\d*""").findAll(l.substringAfter(":"))
                .map { it.value.replace(",", "") }.filter { it.length >= 3 || it.contains('.') }.toList()
            // Only numbers with 3+ digits or a decimal point count, with commas removed first.
            // Example: 5 numbers, 3 found → 30 >= 30 → treated as superseded and not restored. A
            // line with no qualifying numbers is always restored.
            if (nums.isNotEmpty() && nums.count { it in newText.replace(",", "") } * 10 >= nums.size * 6) continue
            push(cur, l)
            restored++
        }
        if (restored == 0) return s
        println("[FINDINGS] restored $restored line(s) the update dropped")
        // Restored lines go at the end of their original section. A section missing from the new
        // ledger is appended last. Lines before any heading sit under key "", which trim() cleans
        // up.
        return sections.entries.joinToString("\n") { (k, v) -> "$k\n" + v.joinToString("\n") }.trim()
    }

    private fun headOf(line: String): String =
        line.removePrefix("-").trim().substringBefore(":").trim().lowercase()

    /**
     * 한계 초과 시: `## Superseded values` 맨 위(가장 오래된 라인)부터 절삭, 그래도 넘치면
     * `## Current findings`에서 가장 많은 라인을 차지한 태그의 라인부터 절삭.
     * 결과는 반드시 한계 아래여야 한다.
     */
    private fun fitToLimit(text: String): String {
        if (text.length <= MAX_CHARS) return text
        var cur = ""
        val sections = linkedMapOf<String, MutableList<String>>()
        for (l in text.lines()) {
            if (l.startsWith("## ")) { cur = l.trim(); sections.getOrPut(cur) { mutableListOf() } }
            else sections.getOrPut(cur) { mutableListOf() }.add(l)
        }
        // Counts one separator per heading and per line, so it can overestimate by a character.
        // The final take() is what guarantees the limit.
        fun total() = sections.entries.sumOf { (k, v) -> k.length + 1 + v.sumOf { it.length + 1 } }
        // Superseded values are cut first, from the top, which holds the oldest lines.
        sections["## Superseded values (do not use)"]?.let { while (total() > MAX_CHARS && it.isNotEmpty()) it.removeAt(0) }
        sections["## Current findings"]?.let {
            // 가장 많은 라인을 차지한 태그의 첫 라인부터 하나씩 지운다.
            while (total() > MAX_CHARS && it.isNotEmpty()) {
                // Untagged lines group under "" and can be the dominant group too.
                val tagCount = it.groupBy { l -> tagOf(l) }.maxByOrNull { g -> g.value.size } ?: break
                val dominant = tagCount.key
                // [actions] lines are kept newest-first, so their oldest line is the last one.
                val idx = if (dominant == "actions") it.indexOfLast { l -> tagOf(l) == dominant }
                    else it.indexOfFirst { l -> tagOf(l) == dominant }
                if (idx < 0) break
                it.removeAt(idx)
            }
        }
        println("[FINDINGS] ledger over $MAX_CHARS chars — trimmed oldest superseded/current lines")
        var res = sections.entries.joinToString("\n") { (k, v) -> "$k\n" + v.joinToString("\n") }.trim()
        // Can cut mid-line. Used only if headings alone still exceed the limit.
        if (res.length > MAX_CHARS) res = res.take(MAX_CHARS) // 마지막 방어선: 어떤 입력이든 한계 아래
        return res
    }

    /** 라인의 `[tag]` 추출. 없으면 빈 문자열. */
    private fun tagOf(l: String): String = Regex("""^-\s*\[([^\]]{1,40})]""").find(l.trim())?.groupValues?.get(1) ?: ""

    /**
     * 승인 실행 사실을 원장에 기록한다. 같은 명령의 "NOT executed" 라인이 있으면 지우고
     * "## Current findings" 아래에 실행 기록을 넣는다.
     */
    fun noteExecuted(session: ConversationSession, what: String, ok: Boolean) {
        val f = file(session) ?: return
        runCatching {
            val cur = text(session)
            // Colons in `what` become "∶" so the first ": " on the line is the one before
            // EXECUTED/NOT executed. Both substringBefore(": EXECUTED") and headOf depend on this.
            val line = "- [actions] ${what.replace("\n", " ").replace(":", "∶").take(300)}: " +
                "EXECUTED after the user approved it — ${if (ok) "succeeded" else "FAILED (see output)"}"
            val head = line.substringBefore(": EXECUTED")
            // Drops this command's earlier NOT-executed lines, found by the same head prefix.
            val base = cur.lines().filterNot { it.trim().startsWith(head) && it.contains("NOT executed") }.joinToString("\n")
            val newLedger = if (base.contains("## Current findings")) {
                base.replace("## Current findings", "## Current findings\n$line")
            } else "## Current findings\n$line\n" + base
            f.parentFile?.mkdirs(); f.writeText(fitToLimit(newLedger))
            println("[FINDINGS] noted executed action: ${what.take(80)} ok=$ok")
        }
    }

    /** 승인 없이 실행하지 않은 명령 기록. "## Open questions" 아래에 추가. */
    fun noteNotExecuted(session: ConversationSession, what: String) {
        val f = file(session) ?: return
        runCatching {
            val cur = text(session)
            val line = "- [actions] ${what.replace("\n", " ").replace(":", "∶").take(300)}: NOT executed — the user did not approve it, nothing was changed"
            val newLedger = if (cur.contains("## Open questions")) {
                cur.replace("## Open questions", "## Open questions\n$line")
            } else (if (cur.isBlank()) "## Current findings\n" else cur + "\n") + "## Open questions\n$line"
            f.parentFile?.mkdirs(); f.writeText(fitToLimit(newLedger))
            println("[FINDINGS] noted not-executed action: ${what.take(80)}")
        }
    }

    /** 시스템 프롬프트에 들어갈 블록. 비어 있으면 빈 문자열. */
    fun block(session: ConversationSession): String {
        val t = text(session)
        if (t.isBlank()) return ""
        return """## Findings ledger of this conversation (latest confirmed results from code that actually ran — use these values; never use a superseded value; a rejected hypothesis is not a cause. This ledger is internal: never name it to the user — say "the earlier analysis" / "앞선 분석" instead)
$t"""
    }
}
