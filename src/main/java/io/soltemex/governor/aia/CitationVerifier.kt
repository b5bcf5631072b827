package io.soltemex.governor.aia

import java.math.BigDecimal
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * CitationVerifier — 인용 귀속 교차검증
 *
 * 보고서 각주(sup[data-ref]) 앞 문장의 수치를 인용 출처 본문과 대조하고,
 * 출처가 수치를 담고 있지 않은 각주는 모델 판정에 따라 유지·이동·제거한다.
 */
object CitationVerifier {

    /** 출처 한 건. */
    data class Src(val id: String, val title: String, val site: String, val text: String)

    data class Result(
        val checked: Int,
        val sent: Int,
        val kept: Int,
        val moved: Int,
        val removed: Int,
    )

    /** 유지 판정에 찍히는 표시. */
    const val keptMarker = "(둠)"

    /**
     * The comma-grouped alternative comes first, so "1,234.5" is taken as one number rather than
     * "1" followed by ",234.5".
     */
    private val numberPattern = Regex("""\d{1,3}(?:,\d{3})+(?:\.\d+)?|\d+(?:\.\d+)?""")

    /** 문장의 수치를 뽑는다 — 연도(19xx/20xx)와 소수점 없는 10 미만 정수는 뺀다. */
    private fun extractNumbers(text: String): List<Double> {
        val s = SectionRunner.normalizeUnits(text)
        return numberPattern.findAll(s).mapNotNull {
            val raw = it.value.replace(",", "")
            val v = raw.toDoubleOrNull() ?: return@mapNotNull null
            if (raw.matches(Regex("""(19|20)\d\d"""))) return@mapNotNull null
            if ('.' !in raw && v < 10) return@mapNotNull null
            v
        }.toList()
    }

    /**
     * The 0.5% tolerance is taken from b, the second argument. For example, 1004 matches 1000
     * because the difference of 4 is within 5. When b is 0, only exact equality matches.
     */
    private fun numbersMatch(a: Double, b: Double): Boolean =
        a == b || kotlin.math.abs(a - b) <= kotlin.math.abs(b) * 0.005

    private fun findPositions(text: String, value: Double): List<Int> =
        numberPattern.findAll(text).filter {
            val v = it.value.replace(",", "").toDoubleOrNull()
            v != null && numbersMatch(v, value)
        }.map { it.range.first }.toList()

    /** 숫자가 함께 나오는 텍스트 창을 잘라낸다. 비어 있으면 숫자 자체가 없다. */
    fun extractSnippets(text: String, nums: List<Double>, window: Int = 220, limit: Int = 3): List<String> {
        val positions = nums.flatMap { findPositions(text, it) }.sorted()
        if (positions.isEmpty()) return emptyList()
        val ranges = mutableListOf<IntRange>()
        for (p in positions) {
            // Positions are sorted, so merging only has to compare with the last range. With
            // window 220, positions 100 and 500 give 0..320 and 280..720, which merge into 0..720.
            // The range end is used as an exclusive substring end.
            val r = (p - window).coerceAtLeast(0)..(p + window).coerceAtMost(text.length)
            val last = ranges.lastOrNull()
            if (last != null && r.first <= last.last) ranges[ranges.size - 1] = last.first..r.last
            else ranges.add(r)
        }
        // Windows holding more of the sentence's numbers rank first, and ties keep their text
        // order.
        return ranges
            .sortedByDescending { r -> nums.count { findPositions(text.substring(r.first, r.last), it).isNotEmpty() } }
            .take(limit)
            .map { text.substring(it.first, it.last).replace(Regex("""\s+"""), " ").trim() }
    }

    /** 한 출처가 문장의 숫자를 함께 담고 있는지 — 유효숫자 3자리 이상인 숫자가 하나는 있어야 하고,
     *  모든 숫자가 첫 숫자의 한 위치에서 300자 안에 모여 있어야 한다. */
    private fun numbersAgree(text: String, nums: List<Double>): Boolean {
        // Double.toString then stripTrailingZeros counts only significant digits. For example,
        // 1500.0 has precision 2 and does not qualify, while 1234 (precision 4) and 12.5
        // (precision 3) do.
        if (nums.none { BigDecimal(it.toString()).stripTrailingZeros().precision() >= 3 }) return false
        val positions = nums.map { findPositions(text, it) }
        if (positions.any { it.isEmpty() }) return false
        // There must be one occurrence of the first number that has an occurrence of every other
        // number within 300 characters of it.
        return positions[0].any { a -> positions.all { ps -> ps.any { p -> kotlin.math.abs(p - a) <= 300 } } }
    }

    /** 각주 앞의 해당 문장(같은 블록). css-select 는 text 노드를 노출하지 않으므로 직접 순회한다. */
    private fun extractContext(element: Element): String? {
        val blockTags = setOf("p", "li", "td", "th", "figcaption", "h2", "h3", "h4")
        val block = element.parents().firstOrNull { it.tagName() in blockTags } ?: return null
        val sb = StringBuilder()
        fun walk(node: Node): Boolean {
            if (node === element) return true
            if (node is Element && node.tagName() == "sup" && node.hasAttr("data-ref")) {
                // The clause becomes only the text between the previous footnote and this one.
                sb.setLength(0) // 이전 각주 뒤에서 문장을 새로 모은다
                return false
            }
            if (node is TextNode) {
                sb.append(node.wholeText)
                return false
            }
            if (node is Element) {
                // 대상 각주를 품은 요소면 그 안으로 들어간다
                val hasTarget = node.select("sup[data-ref]").any { it === element }
                if (hasTarget) {
                    for (child in node.childNodes()) if (walk(child)) return true
                } else sb.append(node.text())
            }
            return false
        }
        block.childNodes().any { walk(it) }
        // Only the last 400 characters are kept, which is the part nearest the footnote.
        return sb.toString().trim().takeLast(400) // 각주 바로 앞 문장을 우선해 잘라낸다
    }

    /**
     * 인용 귀속을 감사한다. 출처 본문이 각주 앞 문장의 수치를 담고 있지 않으면 모델에 판정을 묻는다.
     * - "keep" 또는 같은 id: 유지
     * - "drop": 각주 제거
     * - 보고서에서 인용된 다른 출처 id: 그 출처로 이동
     * - 그 밖의 답: 유지로 센다
     */
    suspend fun verifyCitations(
        citations: List<Element>,
        sources: Map<String, Src>,
        askModel: suspend (systemPrompt: String, userMsg: String, maxTokens: Int, label: String) -> String,
        systemPrompt: String,
        language: String,
        report: (section: String, clause: String, mark: String) -> Unit = { _, _, _ -> },
    ): Result {
        val allCites = citations.flatMap { sec -> sec.select("sup[data-ref]").map { sec.id() to it } }
        // 섹션별 이미 인용된 출처 id — 대안 출처는 같은 섹션에서 인용된 출처에서만 찾는다
        val sectionUsedRefs = allCites.groupBy({ it.first }, { it.second.attr("data-ref") })
            .mapValues { it.value.toSet() }
        // Only footnotes with a link are included. When an id repeats, the last href wins.
        val allHrefs: Map<String, String> = allCites.mapNotNull { (_, sup) -> sup.selectFirst("a")?.let { sup.attr("data-ref") to it.attr("href") } }.toMap()

        // 1) 감사 안건 추출 — 출처가 이미 수치를 담고 있는 각주는 보내지 않는다
        val textCache = HashMap<String, String>()
        fun sourceText(id: String): String = textCache.getOrPut(id) {
            // Units are expanded the same way as in the sentence, so figures compare alike. An
            // unknown id gives empty text.
            sources[id]?.let { SectionRunner.normalizeUnits(it.title + "\n" + it.text) }.orEmpty()
        }
        var checked = 0
        val sent = mutableListOf<CitedSentence>()
        for ((section, sup) in allCites) {
            if (sources[sup.attr("data-ref")] == null) continue
            val clause = extractContext(sup) ?: continue // 블록 태그 안에 없는 각주는 건너뛴다
            val nums = extractNumbers(clause).distinct()
            if (nums.isEmpty()) continue
            // This counts footnotes with figures whether or not their source agrees.
            checked++
            if (numbersAgree(sourceText(sup.attr("data-ref")), nums)) continue // 보이는 출처가 수치를 담음
            sent.add(CitedSentence(sup, section, clause, nums))
        }
        if (sent.isEmpty()) return Result(checked, 0, 0, 0, 0)

        // 2) 섹션별 12건 묶음으로 모델에 판정을 묻는다. 동시 모델 호출은 6건까지.
        val sem = Semaphore(6)
        val verdicts = coroutineScope {
            // Chunks never mix sections, so item numbers restart at 1 in each chunk.
            sent.groupBy { it.section }.flatMap { (sec, items) -> items.chunked(12).map { sec to it } }.map { (sec, chunk) ->
                async {
                    val sb = StringBuilder()
                    sb.append("Language of the report: $language\n")
                    sb.append("\n")
                    chunk.forEachIndexed { i, it ->
                        val id = it.sup.attr("data-ref")
                        val src = sources[id]!!
                        sb.append("## Item ${i + 1}\n")
                        sb.append("Sentence: ${it.clause}\n")
                        // 출처 본문에서는 수치 주변 발췌만 보낸다
                        val snippets = extractSnippets(sourceText(id), it.nums)
                        sb.append("Cited [$id] ${src.title.take(120)} (${src.site})\n")
                        if (snippets.isEmpty()) sb.append("  (the figures do not appear in this source) ${sourceText(id).take(300).replace(Regex("""\s+"""), " ")}\n")
                        else snippets.forEach { s -> sb.append("  … $s …\n") }
                        // 대안 출처 — 같은 섹션에서 인용된 다른 출처 중 문장의 수치가 발췌에 나오는 것, 상위 2건.
                        val used = sectionUsedRefs[sec].orEmpty()
                        val alts = used
                            .filter { a -> a != id && a in allHrefs && sources[a] != null }
                            .map { a -> a to extractSnippets(sourceText(a), it.nums, limit = 2) }
                            .filter { it.second.isNotEmpty() }
                            // 문장의 수치를 더 많이 담은 출처 먼저
                            .sortedByDescending { (a, _) -> it.nums.count { n -> findPositions(sourceText(a), n).isNotEmpty() } }
                            .take(2)
                        if (alts.isNotEmpty()) {
                            sb.append("Alternatives:\n")
                            alts.forEach { (a, ss) ->
                                sb.append("[$a] ${sources[a]!!.title.take(120)} (${sources[a]!!.site})\n")
                                ss.forEach { s -> sb.append("  … $s …\n") }
                            }
                        }
                        sb.append("\n")
                    }
                    val msg = sb.toString()
                    // A failed model call becomes an empty answer, so the whole chunk gets no
                    // verdicts. Only the model call holds a permit.
                    val raw = runCatching { sem.withPermit { askModel(systemPrompt, msg, 1200, "AIA_CITE_CHECK") } }.getOrElse { "" }
                    val json = runCatching {
                        // The text is cut from the first '{' to the last '}' so prose around the
                        // JSON is ignored. If there is no brace, substring throws and the result
                        // is null.
                        Json.parseToJsonElement(raw.substring(raw.indexOf('{'), raw.lastIndexOf('}') + 1)).jsonObject
                    }.getOrNull()
                    // Keys are 1-based item numbers within this chunk. An item with no key gets no
                    // verdict and is counted in no total.
                    chunk.mapIndexedNotNull { i, it -> (json?.get("${i + 1}") as? JsonPrimitive)?.contentOrNull?.trim()?.let { v -> it to v } }
                }
            }.awaitAll().flatten()
        }

        var kept = 0; var moved = 0; var removed = 0
        for ((it, verdict) in verdicts) {
            val cur = it.sup.attr("data-ref")
            val claim = it.clause.takeLast(60) + " [$cur]"
            if (verdict == "keep" || verdict == cur) { kept++; report(it.section, claim, keptMarker); continue }
            if (verdict == "drop") {
                it.sup.remove()
                removed++; report(it.section, claim, "(각주 지움)")
                continue
            }
            // A footnote can only move to an id that is cited with a link somewhere in the report
            // and has a source.
            if (verdict in allHrefs && sources[verdict] != null) {
                it.sup.attr("data-ref", verdict)
                // For example, href "#ref-7" gives the link text "[7]".
                it.sup.selectFirst("a")?.let { a -> allHrefs[verdict]?.let { h -> a.attr("href", h); a.text("[${h.removePrefix("#ref-")}]") } }
                moved++; report(it.section, claim, "[$verdict]")
            } else {
                kept++ // 본문 밖을 가리킨 답은 보류 — 근거 없이 자르지 않는다
            }
        }
        // kept + moved + removed can be less than sent when verdicts are missing.
        return Result(checked, sent.size, kept, moved, removed)
    }

    /** 감사에 보낼 각주 한 건 — 각주, 섹션, 각주 앞 문장, 문장의 수치. */
    private class CitedSentence(
        val sup: Element,
        val section: String,
        val clause: String,
        val nums: List<Double>,
    )
}
