package io.soltemex.governor.aia

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import java.math.BigDecimal
import kotlin.math.abs

/**
 * 본문의 수치 주장 ↔ 인용 출처의 수치 일치를 LLM으로 교차검증.
 *
 * 수치가 출처에 결정적으로 확인되는 인용은 먼저 걸러내고, 나머지만 LLM이 판정한다.
 * 결과는 세 갈래 중 하나:
 *  - keep  : 그대로
 *  - 다른 [N] : 다른 출처로 재배정 (data-ref/href/라벨 교체)
 *  - drop  : 출처가 주장을 뒷받침하지 않음 (본문의 <sup> 제거, “(각주 지움)” 로그)
 *
 * LLM 호출은 Semaphore(6)로 병렬 처리한다.
 */
object CitationCheck {

    const val KEPT = "(둠)"

    /**
     * The comma-grouped form is tried first, so "1,234.5" matches as one number instead of
     * stopping at "1".
     */
    private val numRe = Regex("\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?")

    /** 출처 한 건의 검증용 원본(id·제목·말뭉치 텍스트). */
    data class Src(val id: String, val title: String, val site: String, val text: String)

    /** 검증 집계. [checked]=수치 주장이 있던 인용 수, [sent]=LLM 검증 전송 수, 나머지는 판정별. */
    data class Result(val checked: Int, val sent: Int, val kept: Int, val moved: Int, val removed: Int)

    /** LLM 검증 대상인 인용 한 건(sup·섹션 id·앞 문장·문장 속 수치). */
    private class Item(
        val sup: Element, val section: String, val clause: String, val nums: List<Double>,
    )

    /** 문장 속 수치(천 단위 쉼표 제거) 목록. */
    private fun clauseNums(text: String): List<Double> =
        numRe.findAll(SectionRunner.normalizeUnits(text))
            .mapNotNull { it.value.replace(",", "").toDoubleOrNull() }
            .toList()

    /** 같은 수치로 본다 — 0.5% 이내 오차 허용. */
    private fun same(a: Double, b: Double): Boolean = a == b || abs(a - b) <= abs(b) * 0.005

    /** text 안에서 v와 같은 수치가 시작하는 위치들. */
    private fun positions(text: String, v: Double): List<Int> =
        numRe.findAll(text)
            .filter { m -> m.value.replace(",", "").toDoubleOrNull()?.let { same(it, v) } ?: false }
            .map { it.range.first }
            .toList()

    /** 수치 주변 ±width 구간을 겹치면 합쳐, 수치가 많이 든 구간부터 최대 max개 발췌. */
    fun windows(text: String, nums: List<Double>, width: Int = 220, max: Int = 3): List<String> {
        val pos = nums.flatMap { positions(text, it) }.sorted()
        if (pos.isEmpty()) return emptyList()
        val spans = mutableListOf<IntRange>()
        for (p in pos) {
            // The end is clamped to text.length because it is used as the exclusive end of
            // substring below. For example, with width 220, hits at 100 and 350 give 0..320 and
            // 130..570, which overlap and merge into 0..570.
            val r = (p - width).coerceAtLeast(0)..(p + width).coerceAtMost(text.length)
            val last = spans.lastOrNull()
            if (last != null && r.first <= last.last) {
                spans[spans.size - 1] = last.first..r.last
                continue
            }
            spans.add(r)
        }
        return spans
            .sortedByDescending { r -> nums.count { n -> positions(text, n).any { it in r } } }
            .take(max)
            .map { Regex("\\s+").replace(text.substring(it.first, it.last), " ").trim() }
    }

    /**
     * 유효숫자 3자리 이상인 수치가 있고, 모든 수치가 출처의 300자 이내에 함께 나오면
     * LLM 없이 확정으로 본다.
     */
    private fun surelyGrounded(text: String, nums: List<Double>): Boolean {
        // Round figures never skip the LLM. 12.5 has precision 3, but 50.0 strips to 5E+1, which
        // has precision 1.
        if (nums.none { BigDecimal(it.toString()).stripTrailingZeros().precision() >= 3 }) return false
        val firsts = nums.map { positions(text, it) }
        if (firsts.any { it.isEmpty() }) return false
        // Each occurrence of the first number is used as an anchor. Every other number must have
        // some occurrence within 300 characters of that same anchor.
        return firsts[0].any { p -> firsts.all { ps -> ps.any { abs(it - p) <= 300 } } }
    }

    /**
     * 모든 섹션의 수치 인용을 검증해 오매칭을 교정/제거.
     * @param sections sup[data-ref]를 가진 본문 섹션들
     * @param refs R-id → 출처(제목·텍스트)
     * @param llm LLM 호출 위임
     * @param log (섹션, 주장+id, 조치라벨)
     */
    suspend fun run(
        sections: List<Element>,
        refs: Map<String, Src>,
        llm: suspend (System: String, user: String, maxTok: Int?, model: String) -> String?,
        system: String,
        lang: String,
        log: (String, String, String) -> Unit = { _, _, _ -> },
    ): Result {
        // (섹션id, sup) 쌍 — 각 sup이 어느 섹션에 속하는지 보존.
        val sups = sections.flatMap { sec ->
            sec.select("sup[data-ref]").map { sec.id() to it }
        }
        // Only citations that contain an <a> are recorded here. Reassignment targets are limited
        // to ids already cited with an anchor somewhere in the document.
        val hrefById = sups.mapNotNull { (_, sp) -> sp.selectFirst("a")?.let { sp.attr("data-ref") to it.attr("href") } }.toMap()
        // 출처 본문 정규화는 인용마다 다시 하지 않도록 id별 1회만 만들어 캐시한다.
        val textOf = HashMap<String, String>()
        fun text(id: String): String = textOf.getOrPut(id) {
            refs[id]?.let { SectionRunner.normalizeUnits(it.title + "\n" + it.text) } ?: ""
        }
        // 수치 주장이 있는 sup만 검사 — 수치가 없으면 의미검증 불필요.
        val items = ArrayList<Item>()
        var checked = 0
        for ((secId, sup) in sups) {
            // Ids missing from refs are skipped and not counted in checked. This lets the later
            // refs[id]!! rely on every Item having a source.
            val id = sup.attr("data-ref"); refs[id] ?: continue
            val clause = clauseBefore(sup) ?: continue
            // Repeated figures are de-duplicated, so each value is matched and sent only once.
            val nums = clauseNums(clause).distinct()
            if (nums.isEmpty()) continue
            checked++
            // 출처에서 결정적으로 확인되지 않는 것만 LLM 판정 대상으로 남긴다.
            if (!surelyGrounded(text(id), nums)) items.add(Item(sup, secId, clause, nums))
        }
        // Return early when nothing needs the LLM, so no scope or semaphore is created.
        if (items.isEmpty()) return Result(checked, 0, 0, 0, 0)
        // 형제 인용 맵(section→{id}) — 병렬 블록에서 읽기전용으로 공유.
        val citedBySection: Map<String, Set<String>> = sups.groupBy { it.first }
            .mapValues { (_, v) -> v.map { it.second.attr("data-ref") }.toSet() }

        // 남은 주장만 병렬 LLM 판정(동시 6). 병렬 중에는 트리를 바꾸지 않고 판정만 한다.
        val sem = Semaphore(6)
        val decisions: List<Pair<Item, String>> = coroutineScope {
            items.map { c ->
                async {
                    val id = c.sup.attr("data-ref"); val src = refs[id]!!
                    val srcText = text(id)
                    // If no claimed number appears in the source, the windows come back empty. The
                    // prompt then gets the first 1000 characters of the whitespace-collapsed
                    // source instead.
                    val cascade = windows(srcText, c.nums).joinToString("\n…\n").ifEmpty {
                        val txt = Regex("\\s+").replace(srcText, " ").trim()
                        if (txt.length > 1000) txt.take(1000) else txt
                    }
                    val siblings = citedBySection[c.section].orEmpty()
                    val candidates = refs.keys
                        .filter { cid -> cid != id && cid !in siblings && hrefById.containsKey(cid) }
                        .take(5)
                    val user = "주장(본문): \"${c.clause.takeLast(400)}\"\n" +
                        "현재 인용 출처([$id] ${src.title}):\n$cascade\n\n" +
                        (if (candidates.isNotEmpty()) buildString {
                            append("더 맞는 출처는(선택): \n")
                            candidates.forEach { cid -> refs[cid]?.let { append("- [$cid] ${it.title} — ${it.text.take(220)}\n") } }
                        } else "") + "\n" +
                        "수치 \"" + c.nums.joinToString(",") + "\" 가 현재 출처에 명시되어 있는가? 아래 2줄만 출력.\n" +
                        "판정: (현재 출처가 수치·주체를 직접 명시) | (다른 후보가 정확히 더 맞음) | (출처엔 없고 제3의 출처에 있음) | (어디에도 수치 없음)\n" +
                        "재배정: (판정이 #2이면 위 후보 중 id 1개만) | (없음)"
                    // The permit covers only the LLM call, so prompt building is not throttled. A
                    // null reply becomes "", which falls through to keep.
                    val out = (sem.withPermit {
                        llm(system, user, 180, AiaModelLevels.modelFor("aia.citation-verify", "", AiaModelLevels.Profile.FREE)) ?: ""
                    }).trim()
                    val v = Regex("판정[:：]\\s*(.+)").find(out)?.groupValues?.get(1)?.trim()?.lowercase().orEmpty()
                    val re  = Regex("재배정[:：]\\s*(.+)").find(out)?.groupValues?.get(1)?.trim().orEmpty()
                    // A reassignment needs both a #2-style verdict and an id-like token in the 재배정
                    // line. "없음" has no digits, so it yields keep.
                    c to when {
                        // Drop is checked before reassignment, so a verdict that mentions both
                        // resolves to drop. Lowercasing lets an English "DROP" match.
                        v.contains("어디에도") || v.contains("drop") -> "drop"
                        (v.contains("다른") || v.contains("정확히")) && Regex("\\[?([A-Za-z]?\\d{1,4})\\]?").containsMatchIn(re) -> Regex("\\[?([A-Za-z]?\\d{1,4})\\]?").find(re)!!.groupValues[1]
                        else -> "keep"
                    }
                }
            }.awaitAll()
        }

        // 판정 결과를 원래 순서대로 적용한다(삭제/재배정은 여기서만).
        var kept = 0; var moved = 0; var removed = 0
        for ((c, v) in decisions) {
            val id = c.sup.attr("data-ref")
            when {
                // A reassignment to the same id counts as kept.
                v == "keep" || v == id -> {
                    kept++; log(c.section, c.clause.takeLast(60) + " [" + id + "]", KEPT)
                }
                v == "drop" -> {
                    c.sup.remove(); removed++; log(c.section, c.clause.takeLast(60) + " [" + id + "]", "(각주 지움)")
                }
                hrefById.containsKey(v) && refs[v] != null -> {
                    c.sup.attr("data-ref", v)
                    // The label is derived from the href. For example, "#ref-7" becomes "[7]".
                    c.sup.selectFirst("a")?.let { a ->
                        hrefById[v]?.let { h -> a.attr("href", h); a.text("[" + h.removePrefix("#ref-") + "]") }
                    }
                    moved++; log(c.section, c.clause.takeLast(60) + " [" + id + "]", "[" + v + "]")
                }
                else -> kept++            // 알 수 없는 재배정 id는 원래 인용 유지
            }
        }
        return Result(checked, items.size, kept, moved, removed)
    }

    /** sup 바로 앞 문장의 원문(인라인 재귀, 앞선 <sup> 경계에서 끊음, 최대 400자). */
    private fun clauseBefore(sup: Element): String? {
        val hold = setOf("p", "li", "td", "th", "figcaption", "h2", "h3", "h4")
        // A sup outside any of these blocks has no clause, so it is never checked.
        val block = sup.parents().firstOrNull { it.tagName() in hold } ?: return null
        val sb = StringBuilder()
        fun walk(el: Element): Boolean {
            for (node in el.childNodes()) {
                when {
                    node === sup -> return true
                    // An earlier citation resets the buffer, so the clause holds only text after
                    // the previous sup.
                    node is Element && node.tagName() == "sup" && node.hasAttr("data-ref") -> sb.setLength(0)
                    node is TextNode -> sb.append(node.wholeText)
                    node is Element -> {
                        // The walk recurses only into the element that holds this sup. Other
                        // elements contribute their flattened text.
                        if (node.select("sup[data-ref]").any { it === sup }) {
                            if (walk(node)) return true
                        } else sb.append(node.text())
                    }
                }
            }
            return false
        }
        walk(block)
        return sb.toString().trim().takeLast(400)
    }

}
