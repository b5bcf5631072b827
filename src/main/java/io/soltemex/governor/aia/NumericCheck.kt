package io.soltemex.governor.aia

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.math.max
import kotlin.math.min
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import java.util.Locale
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.intOrNull


object NumericCheck {
    private val NUM = Regex("\\d[\\d,]*(?:\\.\\d+)?")
    /**
     * This is used with matches(), so only a bare token from 1900 to 2099 counts as a year.
     * "2024.5" is kept.
     */
    private val YEAR = Regex("(19|20)\\d\\d")
    private val CITE = Regex("\\[\\d+(?:\\s*[,\u2013-]\\s*\\d+)*]")
    private val json = Json { ignoreUnknownKeys = true }
    private const val CHUNK = 1500

    /** 공백·괄호·가운뎃점 제거(인용 대조용). */
    private fun squash(s: String) = s.replace(Regex("[\\s()（）·]"), "")
    /** 천단위 콤마와 끝 마침표 제거. */
    private fun norm(n: String) = n.replace(",", "").trimEnd('.')

    /** 보고서 숫자에서 연도 제거. */
    fun numsNoYear(t: String): Set<String> = NUM.findAll(unifyAmounts(t)).map { norm(it.value) }.filter { !YEAR.matches(it) }.toSet()
    /**
     * 단위혼용 통일: "1천215원" = "1215원", "5천200만" = "5200만", "5천억" = "5000억" — 동일 금액인데 원문 표기만 다름.
     * 치환하여 오경고 제거.
     */
    fun unifyAmounts(t: String): String {
        // "5천20만" becomes "5" + "020" = "5020만", so the group after 천 is left-padded to three
        // digits. This applies only when 억, 만 or 원 follows, with at most one space between.
        var s = t.replace(Regex("(\\d+)천(\\d{1,3})(?=\\s?(억|만|원))")) { m -> m.groupValues[1] + m.groupValues[2].padStart(3, '0') }
        s = s.replace(Regex("(\\d+)천(?=\\s?(억|만))")) { it.groupValues[1] + "000" }
        return s
    }
    /** 의미있는 수 토큰(단위혼용 통일, 연도 제외) + 조/억 금액을 억 단위로 환산한 "억:N" 토큰. */
    fun sigNumsOf(t0: String): Set<String> = unifyAmounts(t0).let { t -> NUM.findAll(t).map { norm(it.value) }.filter { !YEAR.matches(it) }.toMutableSet().also { out ->
        for (m in Regex("(\\d+(?:\\.\\d+)?)\\s?조(?:\\s?([\\d,]+)\\s?억)?").findAll(t)) { val v = m.groupValues[1].toDoubleOrNull() ?: continue; out.add("억:${(Math.round(v*10000+(m.groupValues[2].replace(",","").toDoubleOrNull()?:0.0)))}") }
        // 조 뒤에 붙은 억(조의 잔여분)은 독립금액으로 세지 않음
        for (m in Regex("(?<![\\d.조]\\s?)([\\d,]+(?:\\.\\d+)?)\\s?억").findAll(t)) { val v = m.groupValues[1].replace(",","").toDoubleOrNull() ?: continue; out.add("억:${Math.round(v)}") }
    } }

    /** 연도 토큰 집합("20XX"/"19XX"). */
    private fun yearsOf(t: String): Set<String> = Regex("(19|20)\\d\\d").findAll(t).map { it.value }.toSet()
    private fun allNums(t: String): Set<String> = NUM.findAll(t).map { norm(it.value) }.toSet()
    private fun firstNum(t: String): Double? = NUM.find(t)?.value?.let { norm(it).toDoubleOrNull() }
    /**
     * Text before the first '{' and after the last '}' is ignored. Malformed JSON gives null.
     */
    private fun parse(resp: String): JsonObject? { val a = resp.indexOf('{'); val b = resp.lastIndexOf('}'); return if (a >= 0 && b > a) runCatching { json.parseToJsonElement(resp.substring(a, b + 1)).jsonObject }.getOrNull() else null }
    // "results" 배열이 없으면 "id"가 든 개별 객체를 하나씩 건져냄
    private fun results(resp: String): List<JsonObject> { val a = parse(resp)?.get("results") as? JsonArray; if (a != null) return a.mapNotNull { it as? JsonObject }; return Regex("\\{[^{}]*\"id\"[^{}]*}").findAll(resp).mapNotNull { m -> runCatching { json.parseToJsonElement(m.value).jsonObject }.getOrNull() }.toList() }
    /**
     * A missing key, a non-primitive value or a JSON null all become "".
     */
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    /**
     * 근거 전체를 청크로 나눠 병렬(Semaphore)로 LLM 수치표 추출 → 원문 검증을 통과한 행만 남겨 표 팩트와 합침.
     */
    suspend fun buildFacts(evidence: List<String>, llm: suspend (String, String, Int, String) -> String, system: String, concurrency: Int = 12, lang: String = "", authoritative: String = ""): List<Fact> {
        // 표 팩트의 원천은 근거 전체(evidence)가 아닌 authoritative(본문).
        val tbl = tableFacts(authoritative)
        val chunks = mutableListOf<String>()
        var buf = StringBuilder()
        for (e in evidence.filter { it.isNotBlank() }) {
            // The buffer is flushed first so evidence order is kept. A number that straddles a
            // 1500-character boundary ends up split across two chunks.
            if (e.length > CHUNK) { // 긴 근거는 오버랩 없이 CHUNK 단위로 자름
                if (buf.isNotEmpty()) { chunks.add(buf.toString()); buf = StringBuilder() }
                var i = 0; while (i < e.length) { chunks.add(e.substring(i, min(e.length, i + CHUNK))); i += CHUNK }
                continue
            }
            // The "\n\n" separators are not counted, so a chunk can end up a little over CHUNK.
            // For example, 1002 + 498 passes the check and gives 1502.
            if (buf.length + e.length > CHUNK && buf.isNotEmpty()) { chunks.add(buf.toString()); buf = StringBuilder() }
            buf.append(e).append("\n\n")
        }
        if (buf.isNotEmpty()) chunks.add(buf.toString())
        // With no non-blank evidence, table facts are dropped too.
        if (chunks.isEmpty()) return emptyList()
        val sem = kotlinx.coroutines.sync.Semaphore(concurrency)
        val raw = coroutineScope {
            // awaitAll keeps chunk order. At most `concurrency` LLM calls run at once, and one
            // failing call cancels the rest.
            chunks.mapIndexed { i, chunk -> async { sem.withPermit { results(llm(system, chunk, i, lang)) } } }.awaitAll().flatten()
        }
        // 구조검증: 원문에 있는 quote에 value가 포함돼야 채택.
        val evAll = squash(evidence.joinToString("\n"))
        // 엔티티 교차검증: quote로 확인되지 않으면 근거 안 value 주변 ±120자 구간에 엔티티 앞 4자가 있어야 채택.
        val evNoComma = evAll.replace(",", "") // 천단위 콤마 변종 매칭("31,329,194" ↔ "31329194")
        val kept = raw.filter {
            // Only an explicit "derived" is rejected. A blank kind is kept.
            if (it.s("kind") == "derived") return@filter false // 산출값=파생 → 사실표에 넣지 않음. kind 누락(빈값)은 사실로 취급
            val v = NUM.findAll(it.s("value")).map { m -> m.value.replace(",", "").trimEnd('.') }.toList()
            if (v.isEmpty()) return@filter false
            val q = squash(it.s("quote"))
            // A quote is accepted only if it appears verbatim after squashing and contains every
            // value number once commas are removed.
            if (q.isNotEmpty() && evAll.contains(q) && v.all { x -> q.replace(",","").contains(x) }) return@filter true
            val ent = squash(it.s("entity")).take(4)
            val entSrc = squash(it.s("entity_in_source")).take(4)
            if (ent.isEmpty() && entSrc.isEmpty()) return@filter false
            // When the quote check fails, every value number must occur somewhere in the
            // comma-free, squashed evidence within 120 characters of the entity's first four
            // characters. The match is by substring, so "12" also matches inside "3120".
            v.all { x -> Regex(Regex.escape(x)).findAll(evNoComma).any { m ->
                val w = evNoComma.substring(max(0, m.range.first - 120), min(evNoComma.length, m.range.last + 120))
                (ent.isNotEmpty() && w.contains(ent)) || (entSrc.isNotEmpty() && w.contains(entSrc))
            } }
        }
        println("[AIA-NUM] 값표: 조각 ${chunks.size}개, 행 ${raw.size}개 중 근거 확인 ${kept.size}개, 분석 표 ${tbl.size}칸")
        // 표 팩트를 앞에 둠
        return tbl + kept.map { Fact(it.s("entity"), it.s("metric"), it.s("period"), it.s("value"), it.s("status")) }
    }

    /** 섹션별 값표: refs(섹션ID, 청크본문)마다 수치표를 뽑아 섹션ID별로 묶음. */
    suspend fun buildFactsByRef(refs: List<Pair<String, String>>, llm: suspend (String, String, Int, String) -> String, system: String, lang: String, concurrency: Int): Map<String, List<Fact>> {
        val sem = kotlinx.coroutines.sync.Semaphore(concurrency)
        return coroutineScope {
            // Facts for a repeated ref are merged, in refs order.
            refs.mapIndexed { i, (ref, text) ->
                async { ref to sem.withPermit { results(llm(system, text, i, lang)) }.map { Fact(it.s("entity"), it.s("metric"), it.s("period"), it.s("value"), it.s("status")) } }
            }.awaitAll().groupBy({ it.first }, { it.second }).mapValues { (_, lists) -> lists.flatten() }
        }
    }


    /** Extract comparable numeric facts from markdown tables. */
    fun tableFacts(text: String): List<Fact> {
        if (text.isBlank()) return emptyList()
        val out = mutableListOf<Fact>()
        val lines = text.lines(); var i = 0
        while (i < lines.size) {
            val l = lines[i].trim()
            // A table starts at a pipe line followed by a separator row of two or more dashes,
            // optionally after a leading colon.
            if (!l.startsWith("|") || i + 1 >= lines.size || !Regex("^\\|?\\s*:?-{2,}").containsMatchIn(lines[i + 1].trim())) { i++; continue }
            val header = l.trim('|').split('|').map { it.trim() }
            // The caption is the last non-blank line among the three above the header, with
            // leading #, spaces and * removed and cut to 80 characters.
            val s = lines.subList(maxOf(0, i - 3), i).lastOrNull { it.isNotBlank() }?.trim()?.trimStart('#', ' ', '*')?.take(80) ?: ""
            var j = i + 2
            while (j < lines.size && lines[j].trim().startsWith("|")) {
                val cells = lines[j].trim().trim('|').split('|').map { it.trim().replace("**", "") }
                val ent = cells.firstOrNull() ?: ""
                // The first cell names the entity, and cells beyond the header's width are
                // dropped.
                for (k in 1 until minOf(cells.size, header.size)) {
                    val v = cells[k]
                    if (v.any { it.isDigit() } && ent.isNotBlank()) out += Fact(ent, (if (s.isBlank()) "" else "$s — ") + header[k], "", v, "actual")
                }
                j++
            }
            i = j
        }
        return out
    }


    /** Split the leaf blocks of each section into numbered sentences that contain digits, with their heading and preceding sentence. */
    fun sentences(sections: List<Element>): List<Sentence> {
        val out = mutableListOf<Sentence>()
        for (sec in sections) {
            var head = sec.selectFirst("h2, h3")?.text() ?: ""
            var prev = ""
            // Keep only blocks that contain no other block element
            sec.select("p, li, tr, figcaption, h2, h3, h4").toList()
                .filter { el -> el.select("p, li, tr, figcaption").none { it !== el } }
                .forEach { el ->
                    if (el.tagName() in setOf("h2", "h3")) { head = el.text(); prev = ""; return@forEach }
                    val parts = if (el.tagName() == "tr") listOf(el.select("td, th").joinToString(" | ") { it.text() })
                    else el.text().split(Regex("(?<=[.!?\u3002])\\s+"))
                    for (p in parts) {
                        // Citation markers such as [3] or [1, 4–6] are removed before the length
                        // and digit test.
                        val t = Regex("\\s{2,}").replace(CITE.replace(p, ""), " ").trim()
                        // The index is out.size, so numbering continues across sections.
                        if (t.length >= 8 && t.any { it.isDigit() }) out += Sentence(out.size, el, head, prev, t, sec.id())
                        if (t.isNotBlank()) prev = t
                    }
                }
        }
        return out
    }


    /** Figures computed only from the given facts: rankings within a metric and period, and changes of percentage values between periods. */
    private fun derive(facts: List<Fact>): List<Derived> {
        val out = mutableListOf<Derived>()
        // Ranking per metric and period (3 or more entities)
        val g = linkedMapOf<String, LinkedHashMap<String, Pair<Fact, Double>>>()
        val vag = Regex("implied|unclear|unknown|\ubbf8\uc0c1|\ubd88\uba85|\ucd94\uc815 \uc2dc\uc810", RegexOption.IGNORE_CASE)
        // putIfAbsent keeps the first fact per entity, and periods matching vag are never ranked.
        for (f in facts) { val v = firstNum(f.value) ?: continue; if (vag.containsMatchIn(f.period)) continue; g.getOrPut("${squash(f.metric)}@${squash(f.period)}"){linkedMapOf()}.putIfAbsent(f.ent, f to v) }
        for ((_, m) in g) { if (m.size < 3) continue
        val ord = m.values.sortedByDescending { it.second }
        out += Derived(m.keys.toSet(),  "[computed] ${ord[0].first.metric} (${ord[0].first.period.ifBlank{"same period"} }) ranking, largest first (${m.size} entities in the facts): "+ord.withIndex().joinToString(" > ") { (idx, p) -> "${idx + 1}. ${p.first.ent} ${p.first.value}" }) }
        // Change of a percentage value between the first and last period per entity and metric
        val byM = linkedMapOf<Pair<String, String>, MutableList<Fact>>()
        for (f in facts) { if (!f.value.contains('%') || firstNum(f.value)==null) continue; byM.getOrPut(f.ent to squash(f.metric)){ mutableListOf() }.add(f) }
        // associateBy keeps one fact per period, the last one seen.
        for ((k, fs) in byM) { val u = fs.associateBy{it.period}.values.toList(); if (u.size < 2) continue
            val a = u.first(); val b = u.last(); val x = firstNum(a.value) ?: continue; val y = firstNum(b.value) ?: continue
            // A zero base cannot give a ratio. For example, 12% then 18% gives 1.50x and a
            // difference of +6.00 points.
            if (x==0.0) continue
            out += Derived(setOf(k.first),  "[computed] ${a.entity} ${a.metric}: ${a.period} ${a.value} → ${b.period} ${b.value} = ${"%.2f".format(y/x)}x, difference ${"%+.2f".format(y-x)} percentage points")
        }
        return out
    }

    companion object {
        private val CITE = Regex("\\[\\d+(?:\\s*[,\u2013-]\\s*\\d+)*]")
    }

    private val trivial = Regex("""^(\d{2,4}[.\-/]\d{1,2}[.\-/]\d{1,2}\D?|[\oso]{3,})$""")

    private fun isHdrLine(l: String) = l.length > 120 && (l.count { it in "가-힣" } > 14) && ("·" in l || "서울" in l || "용역 제안" in l)

    private fun sq(s: String) = s.filter { !it.isWhitespace() && it !in ".()[]{}\"“”‘’'`,:/" }.lowercase()



    /** 점수 ≥2 AND '핵심 숫자(sig) 또는 엔티티' 공유(문장에 숫자가 없으면 연도 공유)를 구조적으로 강제. */
    private fun pair(s: Sentence, facts: List<Fact>, ents: List<String>, derived: List<Derived>): Pair<List<Fact>, List<String>> {
        val ns = sigNumsOf(s.text); val ys = yearsOf(s.text)
        // Entities may come from the heading or previous sentence. Numbers and years come only
        // from the sentence itself.
        val ctx = squash(s.head + s.prev + s.text); val own = squash(s.text)
        val present = ents.filter { ctx.contains(it) }.toSet()
        fun score(f: Fact) = ns.count { f.nums.contains(it) } + present.count { f.ent == it } + yearsOf(f.value).count { ys.contains(it) } +
                    (if (own.length >= 10 && (own.contains(squash(f.value)) || squash(f.value).contains(own))) 2 else 0)
        fun firm(f: Fact, sc: Int) = sc >= 2 && (f.nums.any { ns.contains(it) } || f.ent in present || (ns.isEmpty() && yearsOf(f.value).any { ys.contains(it) }))
        val scored = facts.map { it to score(it) }
        val committed = scored.filter { (f, sc) -> firm(f, sc) }.sortedByDescending { it.second }.take(8).map { it.first }
        // Keeps a derived item only if it shares a present entity and also either a second entity
        // or a significant number.
        val dv = derived.filter { it.ents.any { e -> present.contains(e) } && (it.ents.count { e -> present.contains(e) } >= 2 || sigNumsOf(it.text).any { n -> ns.contains(n) }) }
            .sortedByDescending { it.nums.count { n -> ns.contains(n) } }.take(4).map { it.text }
        return committed to dv
    }

    private fun plainText(el: Element): String =
        el.select("*").filter { it.tagName() !in setOf("script", "style", "sup") }.flatMap { it.textNodes() }.distinct().joinToString("") { it.text() }


    /** from→to 치환 시 교체 지점 이웃 텍스트와 to의 꼬리/머리(4~30자)가 겹쳐 '새 합성 경계'가
     *  생기는지 판정. after가 to의 꼬리로 시작하거나 before가 to의 머리로 끝나면 true. */
    fun createsOverlap(text: String, from: String, to: String): Boolean {
        val i = text.indexOf(from); if (i < 0) return false
        val after = text.substring(i + from.length).trimStart(); val before = text.substring(0, i).trimEnd()
        // 기존 from도 같은 꼬리/머리를 가졌으면 새 합성 아님
        val f = from.trim(); val t = to.trim()
        // Tries the longest overlap first. Overlaps under 4 characters never count.
        for (len in minOf(t.length, 30) downTo 4) {
            if (after.startsWith(t.takeLast(len)) && !f.endsWith(t.takeLast(len))) return true
            if (before.endsWith(t.take(len)) && !f.startsWith(t.take(len))) return true
        }
        return false
    }


    /** from→to 치환을 el의 텍스트노드에 적용. from이 한 텍스트노드 안에 있으면 그 노드만 in-place,
     *  아니면 노드들을 이어 붙인 텍스트에서 찾아 걸친 노드의 텍스트만 고쳐 인라인 태그를 보존한다.
     *  적용했으면 true, from을 찾지 못하면 false. */
    fun replaceInElement(el: Element, from: String, to: String): Boolean {
        val nodes = el.select("*").filter { it.tagName() !in setOf("script", "style", "sup") }
            .flatMap { it.textNodes() }.distinct()
        // When one node holds all of `from`, only its first occurrence is replaced.
        nodes.firstOrNull { it.wholeText.contains(from) }?.let {
            it.text(it.wholeText.replaceFirst(from, to)); return true
        }
        val sb = StringBuilder(); val starts = IntArray(nodes.size)
        for ((i, tn) in nodes.withIndex()) { starts[i] = sb.length; sb.append(tn.wholeText) }
        val pos = sb.indexOf(from); if (pos < 0) return false
        val end = pos + from.length; var first = true
        for ((i, tn) in nodes.withIndex()) {
            val ns0 = starts[i]; val ne0 = ns0 + tn.wholeText.length
            // Node i covers [ns0, ne0) in the joined text. A node touching the match only at an
            // edge is skipped.
            if (ne0 <= pos || ns0 >= end) continue          // 이 노드와 겹침 없음
            // Offsets are clamped to this node. For example, if the node spans 5..12 and the match
            // spans 8..15, then ls=3 and le=7.
            val ls = maxOf(pos, ns0) - ns0; val le = minOf(end, ne0) - ns0
            val t = tn.wholeText
            // Only the first overlapping node receives `to`. Later nodes just lose their matched
            // part, so the inline tags between them stay.
            tn.text(t.substring(0, ls) + (if (first) to else "") + t.substring(le)); first = false
        }
        return true
    }


    /** 텍스트가 빈 표 셀 노이즈(예: "text | - | - |")면 true. */
    private fun isBlankCellRow(t: String): Boolean {
        if (" | " !in t) return false
        return t.split('|').any { it.trim() in setOf("-", "–", "—") }
    }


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


    /**
     * Weights: each shared number scores 2, the entity in the sentence's own text 2 (else anywhere
     * in the present text 1), and a matching year adds 1 only when a number or entity already
     * matched. E.g. one shared number, own entity and a year give 2+2+1 = 5.
     */
    private fun pairScore(present: Set<String>, own: String, ys: Set<String>, ns: Set<String>, f: Fact): Int {
        val shared = f.nums.count { it in ns }
        val entHit = f.ent in present
        // The length of at least 2 keeps a one-character entity from matching almost any sentence.
        val entOwn = f.ent.length >= 2 && own.contains(f.ent)
        val yearHit = ys.isNotEmpty() && (yearsOf(f.value) + yearsOf(f.period)).any { it in ys }
        val base = shared * 2 +
            (if (entOwn) 2 else if (entHit) 1 else 0) +
            (if (yearHit && (shared > 0 || entHit)) 1 else 0)
        // A sentence with no numbers can still rank a fact whose value holds one of its years.
        val bonus = if (ns.isEmpty() && yearHit && yearsOf(f.value).any { it in ys }) 2 else 0
        return base + bonus
    }


    private fun factBlock(
        pairs: Map<Int, Pair<List<Fact>, List<String>>>,
        facts: List<Fact>,
        ents: List<String>,
        derived: List<Derived>,
        sentence: Sentence,
        extra: String = ""
    ): String {
        // Precomputed pairs are used when present; otherwise they are computed here.
        val (c, d) = pairs[sentence.id] ?: pair(sentence, facts, ents, derived)
        val fl = c.joinToString("\n") { "  • ${it.line}" }.ifBlank { "  (no matching facts)" }
        val hint = if (isBlankCellRow(sentence.text)) {
            "\n  [table] This table row has a cell left as '-'. If the facts give this entity's value for that column, the row is wrong (blank cell)."
        } else {
            ""
        }
        val derivedPart = if (d.isEmpty()) {
            ""
        } else {
            "\n" + d.joinToString("\n") { "  $it" }
        }
        return "### id ${sentence.id}\nHeading: ${sentence.head.take(150)}\nPrevious sentence: ${sentence.prev.take(300)}\nSentence: ${sentence.text}\nFacts:\n" +
            fl + derivedPart + hint + extra
    }


    // A failed call yields an empty response, which parses to no results.
    private suspend fun judgeBatch(
        sem: Semaphore,
        llm: suspend (String, String, Int, String) -> String,
        judgeSystem: String,
        authHead: String,
        pairs: Map<Int, Pair<List<Fact>, List<String>>>,
        facts: List<Fact>,
        ents: List<String>,
        derived: List<Derived>,
        batch: List<Sentence>,
        tag: String = "AIA_NUM_JUDGE"
    ): List<JsonObject> {
        // Any failure, including one while waiting for the permit, becomes the empty response.
        val resp = runCatching {
            sem.withPermit {
                val s = authHead + batch.joinToString("\n\n") { sentence ->
                    factBlock(pairs, facts, ents, derived, sentence)
                }
                llm(judgeSystem, s, 5000, tag)
            }
        }.getOrDefault("")
        return results(resp)
    }


    private fun judgeAllTake(sents: List<Sentence>, m: HashMap<Int, Pair<String, String>>, rs: List<JsonObject>) {
        for (r in rs) {
            // The id may arrive as a JSON number or as a numeric string; ids outside the sentence
            // list are dropped.
            val id = (r["id"] as? JsonPrimitive)?.intOrNull
                ?: (r["id"] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull()
                ?: continue
            if (id in 0 until sents.size) {
                m[id] = s(r, "verdict") to s(r, "problem")
            }
        }
    }


    private suspend fun judgeAll(
        sem: Semaphore,
        llm: suspend (String, String, Int, String) -> String,
        judgeSystem: String,
        authHead: String,
        pairs: Map<Int, Pair<List<Fact>, List<String>>>,
        facts: List<Fact>,
        ents: List<String>,
        derived: List<Derived>,
        sents: List<Sentence>,
        order: List<Sentence>
    ): HashMap<Int, Pair<String, String>> {
        val m = HashMap<Int, Pair<String, String>>()
        // Each sentence is judged alone; the semaphore bounds how many calls run at once.
        for (rs in coroutineScope {
            order.map { sentence ->
                async { judgeBatch(sem, llm, judgeSystem, authHead, pairs, facts, ents, derived, listOf(sentence)) }
            }.awaitAll()
        }) {
            judgeAllTake(sents, m, rs)
        }
        // Sentences without a verdict are judged once more.
        val missing = order.filter { it.id !in m }
        if (missing.isEmpty()) return m
        // Sentences still missing after this second pass stay absent from the result.
        for (rs in coroutineScope {
            missing.map { sentence ->
                async { judgeBatch(sem, llm, judgeSystem, authHead, pairs, facts, ents, derived, listOf(sentence)) }
            }.awaitAll()
        }) {
            judgeAllTake(sents, m, rs)
        }
        return m
    }


    // Hangul syllables, hiragana or katakana.
    private fun containsCjk(t: String): Boolean =
        t.any { it in '\uac00' until '\ud7a4' || it in '\u3040' until '\u3100' }


    /** epistemic 스키마의 id(Int) — LLM 이 문자열로 { "id":"12" } 를 내는 케이스도 수용 */
    private fun takeRe(recheck: HashMap<Int, String>, rs: List<JsonObject>) {
        for (r in rs) {
            // A numeric id or a numeric string counts. An entry with neither is skipped, and a
            // repeated id keeps the last verdict.
            val id = ((r["id"] as? JsonPrimitive)?.intOrNull
                ?: ((r["id"] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull() ?: continue))
            recheck[id] = r.s("verdict")
        }
    }


    /** text 에서 의미 있는 수치만 — 연도 표기는 제외 */
    private fun sigNums(unitAfter: Regex, t: String): List<Pair<String, Double>> {
        return NUM.findAll(t).mapNotNull { m ->
            val digits = m.value.replace(",", "")
            val v = digits.toDoubleOrNull() ?: return@mapNotNull null
            // A value is dropped as a year only if it lies in 1900–2050 and its comma-free digits
            // are exactly four starting with 19 or 20. So "1,999" is dropped but "2000.5" is kept.
            if (v >= 1900.0 && v <= 2050.0 && YEAR.matches(digits)) return@mapNotNull null
            // 수치 뒤의 단위를 붙인다(% 수치는 단위를 붙이지 않음).
            val tail = t.substring(m.range.last + 1, minOf(t.length, m.range.last + 1 + 8))
            // The unit is looked for only in the next 8 characters. A number followed by "%" gets
            // no unit suffix.
            val unit = if (tail.trimStart().startsWith("%")) "" else (unitAfter.find(tail)?.value ?: "")
            digits + unit to v
        }.toList()
    }


    /** v 가 pool 의 서로 다른 두 수 a, b 의 합/차/비율/변화율(%) 중 하나와 1% 또는 ±0.05 이내로 일치하면 true. */
    private fun derivable(v: Double, pool: List<Double>): Boolean {
        // Ordered pairs, so a−b, b−a, a/b and b/a are all tried.
        for (i in pool.indices) for (j in pool.indices) {
            if (i == j) continue
            val a = pool[i]; val b = pool[j]
            val cand = listOf<Double?>(a + b, a - b,
                if (b != 0.0) a / b else null, if (b != 0.0) (a - b) / kotlin.math.abs(b) * 100 else null)
                .filterNotNull()
            // Compares absolute values, so sign is ignored. Tolerance is max(0.05, 1% of |v|):
            // v=12.5 allows ±0.125, and a=250, b=20 gives a/b=12.5.
            if (cand.any { kotlin.math.abs(kotlin.math.abs(it) - kotlin.math.abs(v)) <= kotlin.math.max(0.05, kotlin.math.abs(v) * 0.01) }) return true
        }
        return false
    }


    data class Sentence(
        val id: Int, val el: Element, val head: String, val prev: String,
        val text: String, val sec: String = "",   // 문장이 속한 절 제목
    )


    /** 추출된 사실 한 건 — 엔티티/지표/기간/값/상태. */
    data class Fact(
        val entity: String, val metric: String, val period: String, val value: String, val status: String,
        val quote: String = "", val ref: String = "",
    ) {
        val nums = sigNumsOf(value)
        val ent = squash(entity)
        fun line() = "$entity | $metric | $period | $value | $status"
    }


    /** 엔티티 집합과 문장 본문. */
    private data class Derived(val ents: Set<String>, val text: String)


    data class Result(val sentences: Int, val facts: Int,
                      val wrong: Int, val unsupported: Int, val fixed: Int, val report: String)
}
