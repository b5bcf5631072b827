package io.soltemex.governor.aia

import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.jsoup.nodes.Element

object NumericCheck {

    // Citation markers such as [3], [1, 2] or [4–6].
    private val CITE = Regex("\\[\\d+(?:\\s*[,\u2013-]\\s*\\d+)*]")

    /**
     * Checks the numbers of every sentence in [sections] against [facts] and [authoritative],
     * fixes the ones judged wrong and returns the counts together with a report.
     * [concurrency] caps the parallel LLM calls.
     */
    suspend fun checkAndFix(
        sections: List<Element>,
        facts: List<Fact>,
        llm: suspend (system: String, user: String, maxTokens: Int, jobId: String) -> String,
        judgeSystem: String,
        fixSystem: String,
        lang: String,
        authoritative: String,
        concurrency: Int,
        /** Optional sink for the @@ trace records. */
        trace: StringBuilder? = null,
        /**
         * Tells whether a value is grounded for a section. Together with a non-blank [dropSystem]
         * it enables the drop pass.
         */
        grounded: ((sectionHint: String, value: Double) -> Boolean)? = null,
        dropSystem: String = "",
        /**
         * Verdicts computed earlier (id → verdict/reason) and the ids routed on. When supplied, no
         * judging runs here; sentences not in the set keep an `unsupported` verdict but are not
         * handed to the drop pass.
         */
        preset: Pair<Map<Int, Pair<String, String>>, Set<Int>>? = null,
        /**
         * false = the accepted fixes are only logged as WOULD-FIX and not written into the text.
         * The drop pass is not affected.
         */
        apply: Boolean = true,
    ): Result {
        val sents = sentences(sections)
        // With no sentences or no facts, no LLM call runs and the report is empty.
        if (sents.isEmpty() || facts.isEmpty()) return Result(sents.size, facts.size, 0, 0, 0, "")

        // Entities shorter than two characters are ignored. The rest are deduplicated and ordered
        // longest first.
        val ents = facts.map { it.ent }.filter { it.length >= 2 }.distinct().sortedByDescending { it.length }
        val derived = derive(facts)
        val pairs = sents.associate { it.id to pair(it, facts, ents, derived) }.toMutableMap()
        val authHead = if (authoritative.isBlank()) "" else
            "## Analysis computed earlier in this conversation (authoritative facts for every sentence below)\n" +
                authoritative.take(9000) + "\n\n"
        val authNums = allNums(authoritative)
        // One semaphore is shared by every pass, so [concurrency] bounds the total number of LLM
        // calls in flight.
        val sem = Semaphore(concurrency)

        // Two independent readings per sentence, run in parallel, or the preset verdicts.
        val (v1, v2) = run {
            if (preset != null) {
                val m1 = HashMap(preset.first)
                // In the second reading, an unsupported verdict is kept only if its id is in the
                // routed set. An unrouted unsupported sentence then has no second verdict, so it
                // ends with `unsupported` but never lands in bothUnsupported.
                val m2 = HashMap(preset.first.filterKeys { it in preset.second || preset.first[it]?.first != "unsupported" })
                m1 to m2
            } else {
                coroutineScope {
                    val j1 = async { judgeAll(sents, sem, llm, judgeSystem, authHead, pairs, facts, ents, derived) }
                    val j2 = async { judgeAll(sents, sem, llm, judgeSystem, authHead, pairs, facts, ents, derived) }
                    j1.await() to j2.await()
                }
            }
        }
        // Union verdict: wrong first, then unsupported, then whichever reading exists.
        val verdicts = HashMap<Int, Pair<String, String>>()
        val bothUnsupported = HashSet<Int>()  // unsupported in both readings: candidates for the drop pass
        for (s in sents) {
            val a = v1[s.id]; val b = v2[s.id]
            // A sentence neither reading returned is skipped and gets no verdict at all. A single
            // unsupported reading outranks an ok from the other.
            val pick = when {
                a?.first == "wrong" -> a
                b?.first == "wrong" -> b
                a?.first != "unsupported" && b?.first != "unsupported" -> a ?: b ?: continue
                else -> (if (a?.first == "unsupported") a else b)!!
            }
            verdicts[s.id] = pick
            if (a?.first == "unsupported" && b?.first == "unsupported") bothUnsupported += s.id
        }
        if (trace != null) {
            // A sentence missing from both readings also counts as agreeing, since null equals
            // null.
            val agree = sents.count { v1[it.id]?.first == v2[it.id]?.first }
            trace.append("@@JUDGE agree=$agree/${sents.size} wrong1=${v1.values.count { it.first == "wrong" }} wrong2=${v2.values.count { it.first == "wrong" }}\n")
        }

        // Table rows with blank value cells whose first cell names a known entity.
        val blankRows = sents.filter { s ->
            if (isBlankCellRow(s.text)) {
                val first = squash(s.text.substringBefore('|'))
                ents.any { first.contains(it) || first.startsWith(it) }
            } else false
        }
        if (trace != null) {
            for (s in sents) {
                trace.append("@@SENT ${s.id} verdict=${verdicts[s.id]?.first} | ${verdicts[s.id]?.second ?: ""}\n@@PASS ${s.id} v1=${v1[s.id]?.first} v2=${v2[s.id]?.first}\n${block(pairs, facts, ents, derived, s)}\n@@END\n")
            }
        }
        val wrong = sents.filter { verdicts[it.id]?.first == "wrong" }
        val unsupported = sents.count { verdicts[it.id]?.first == "unsupported" }

        // Propose fixes for the wrong ones, in parallel.
        val proposals = coroutineScope {
            invokeTyped(wrong, trace, sem, llm, fixSystem, authHead, verdicts, pairs, facts, ents, derived)
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        val nonLatin = setOf("ko", "ja", "zh").contains(lang.lowercase(Locale.ROOT).take(2))
        var fixed = 0; var kept = 0; var rejected = 0
        val log = StringBuilder()

        // Screen the proposed fixes; the ones that pass become candidates.
        val cand = ArrayList<Triple<Sentence, Pair<String, String>, Element>>()
        for (p in proposals) {
            // The id may arrive as a JSON number or as a numeric string. Anything else skips the
            // proposal without counting it.
            val sid = (p["id"] as? JsonPrimitive)?.intOrNull ?: (p["id"] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull() ?: continue
            // Proposal ids are used as positions in sents. An id outside the list drops the
            // proposal uncounted.
            val s = sents.getOrNull(sid) ?: continue
            if (p.s("action") != "fix") { kept++; log.append("KEEP $sid | ${s.text.take(100)}\n"); continue }
            val from = CITE.replace(p.s("from"), "").trim()
            val to = CITE.replace(p.s("to"), "").trim()
            val (cfacts, derivedHits) = pairs[sid]!!
            val labels = cfacts.flatMap { allNums(it.value) } + derivedHits.flatMap { allNums(it) }
            // Any number that `to` adds must already appear in `from`, in the sentence's paired
            // facts or derived hits, or in the authoritative text.
            val allowed = allNums(from) + labels + authNums
            val reason = when {
                // Checks run in order, and only the first failing one is logged as the reason.
                from.length < 2 || to.isBlank() || from == to -> "형식"
                !s.text.contains(from) -> "문장에 없는 구절"
                // Example: a 70-character phrase in a 120-character sentence is rejected, because
                // 140 > 120.
                from.length > 60 && from.length * 2 > s.text.length -> "바꿈이 너무 큼"
                to.contains('<') || to.contains("ref-") -> "마크업"
                (allNums(to) - allNums(from)).any { it !in allowed } -> "근거에 없는 숫자"
                allNums(from).isEmpty() -> "수치 없는 구절"
                // No new number, but one of the old ones is gone.
                (allNums(to) - allNums(from)).isEmpty() &&
                    !(allNums(to).containsAll(allNums(from))) -> "숫자를 지움"
                // Replacement much longer than the phrase it replaces
                to.length > from.length + maxOf(15, from.length / 2) -> "바꿈이 너무 김"
                // CJK characters brought into a non-CJK text
                !nonLatin && cjk(to) && !cjk(from) -> "문자 체계"
                else -> null
            }
            if (reason != null) { rejected++; log.append("REJECT($reason) $sid | $from → $to\n"); continue }
            // The phrase must also occur in the element's plain text, or it could not be replaced
            // there later.
            if (!plainText(s.el).contains(from)) { rejected++; log.append("REJECT(마디 없음) $sid | $from → $to\n"); continue }
            cand += Triple(s, from to to, s.el)
        }
        // Re-judge each sentence with its fix applied; only fixes judged "ok" are kept.
        run {
            val trial = cand.map { (s, ft, _) ->
                Sentence(s.id, s.el, s.head, s.prev, s.text.replaceFirst(ft.first, ft.second), s.sec)
            }
            // This overwrites the pairing for these ids, so later traces and re-judging see the
            // fixed text.
            for (t in trial) pairs[t.id] = pair(t, facts, ents, derived)
            val recheck = HashMap<Int, String>()
            run {
                val rs = coroutineScope { runSuspend(trial, sem, llm, judgeSystem, authHead, pairs, facts, ents, derived) }
                for (r in rs) takeRe(recheck, r)
            }
            // Sentences left without a re-judged verdict get one more round.
            val miss = trial.filter { !recheck.containsKey(it.id) }
            if (miss.isNotEmpty()) {
                val rs = coroutineScope { runAllAsync(miss, sem, llm, judgeSystem, authHead, pairs, facts, ents, derived) }
                for (r in rs) takeRe(recheck, r)
            }
            if (trace != null) for (t in trial) trace.append("@@TRIAL ${t.id} recheck=${recheck[t.id]}\n${block(pairs, facts, ents, derived, t)}\n@@END\n")
            for ((s, ft, el) in cand) {
                val (from, to) = ft
                // Any re-judged verdict other than exactly "ok" rejects the fix.
                if (recheck[s.id] != "ok") {
                    val why = recheck[s.id] ?: "없음"
                    rejected++; log.append("REJECT(다시 판정 $why) ${s.id} | $from → $to\n"); continue
                }
                // Fixes that are only logged are counted neither as fixed nor as rejected.
                if (!apply) { log.append("WOULD-FIX ${s.id} | $from → $to\n"); continue }
                if (!replaceInElement(el, from, to)) { rejected++; log.append("REJECT(마디 없음) ${s.id} | $from → $to\n"); continue }
                fixed++
                log.append("FIX ${s.id} | $from → $to | ${verdicts[s.id]?.second?.take(120) ?: ""}\n")
            }
        }

        // Pass 2: in sentences that both readings found unsupported (no table rows, no headings),
        // the numbers that are neither grounded nor derivable from the sentence's other numbers
        // are handed to the drop prompt, and the proposed drops go through the same kind of guards.
        var dropped = 0
        if (grounded != null && dropSystem.isNotBlank()) {
            val unitAfter = Regex("^\\s*(%|％|퍼센트|percent|배|times|x\\b)", RegexOption.IGNORE_CASE)
            val targets = sents.filter { s ->
                s.id in bothUnsupported && !s.text.contains(" | ") && s.el.tagName() !in setOf("h2", "h3", "h4")
            }.mapNotNull { s ->
                val pool = sigNums(unitAfter, s.text).map { it.second }.distinct()
                // A value is kept if it is grounded for the section, or if it can be derived from
                // the sentence's other distinct numbers. Removing v from the pool removes every
                // equal copy.
                val bad = sigNums(unitAfter, s.text).filter { (_, v) -> !grounded(s.sec, v) && !derivable(v, pool - v) }.map { it.first }.distinct()
                if (bad.isEmpty()) null else s to bad
            }
            val drops = coroutineScope { runSuspend(targets, sem, llm, dropSystem) }
            for ((s, bad, o) in drops) {
                // With no response, `from` is empty and the drop is rejected as "형식".
                val from = o?.let { it.s("from") }?.let { CITE.replace(it, "").trim() } ?: ""
                val to = o?.let { it.s("to") }?.let { CITE.replace(it, "").trim() } ?: ""
                val fromNums = allNums(from)
                val reason = if (o != null && from.length >= 2 && s.text.contains(from)) {
                    when {
                        // A drop must remove at least one flagged value, leave none of them, and
                        // add no number.
                        bad.none { it in fromNums } -> "뺄 수치가 구절에 없음"
                        bad.any { it in allNums(to) } -> "수치가 남음"
                        (allNums(to) - fromNums).isNotEmpty() -> "새 숫자"
                        from.length > 80 && from.length * 2 > s.text.length -> "바꿈이 너무 큼"
                        to.contains('<') || to.contains("ref-") -> "마크업"
                        !nonLatin && cjk(to) && !cjk(from) -> "문자 체계"
                        else -> null
                    }
                } else "형식"
                // replaceInElement runs only when every guard passed. Its failure is logged as "마디
                // 없음".
                val ok = reason == null && replaceInElement(s.el, from, to)
                if (ok) {
                    dropped++; log.append("DROP ${s.id} | ${bad.joinToString(",")} | $from → $to\n")
                } else log.append("DROP-REJECT(${reason ?: "마디 없음"}) ${s.id} | ${bad.joinToString(",")} | $from → $to\n")
            }
            trace?.append("@@DROPS targets=${targets.size} dropped=$dropped\n")
        }

        println("[AIA-NUM] 수치 문장 ${sents.size}개, 값표 ${facts.size}행: wrong ${wrong.size}, unsupported $unsupported, 표 빈칸 ${blankRows.size} → 고침 $fixed, 다시 보니 맞음 $kept, 버린 바꿈 $rejected, 근거 밖 수치 뺌 $dropped")

        val report = buildString {
            appendLine("## FACTS ${facts.size}")
            for (f in facts) appendLine(f.line())
            appendLine(); appendLine("## VERDICTS")
            for (s in sents) verdicts[s.id]?.let { v -> if (v.first != "ok") appendLine("${v.first} ${s.id} | ${s.text.take(160)} | ${v.second}") }
            for (s in blankRows) appendLine("blank-cell ${s.id} | ${s.text.take(160)}")
            appendLine(); appendLine("## FIXES"); append(log)
        }
        // Drops are counted together with fixes in the fixed total.
        return Result(sents.size, facts.size, wrong.size, unsupported, fixed + dropped, report)
    }
}
