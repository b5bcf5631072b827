package io.soltemex.governor.aia

import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import kotlin.math.max

/**
 * Structural verification of amount MAGNITUDE.
 *
 * Named-unit amounts (조/억/만) are converted to 억 and compared against a
 * corpus of source amounts within tolerance. A mismatch means a magnitude error.
 */
object MagnitudeCheck {

    data class Amount(val text: String, val eok: Double)

    /** Named-unit amount 를 base 억원 으로. 만 은 뒤에 단위(원/円/달러/명 등)나 끝이 올 때만 매칭. */
    private val AMT = Regex(
        """(\d+(?:\.\d+)?)\s?(조|兆)(?:\s?([\d,]+(?:\.\d+)?)\s?(억|億))?""" +
        """|([\d,]+(?:\.\d+)?)\s?(억|億)""" +
        """|([\d,]+(?:\.\d+)?)\s?(만|万)(?=\s?(원|円|달러|弗|명|대|톤|$))"""
    )

    fun amounts(text: String): List<Amount> =
        AMT.findAll(SectionRunner.normalizeUnits(text)).mapNotNull { m ->
            val g = m.groupValues
            when {
                // 조 amounts add an optional trailing 억 part, e.g. "1.5조 2,000억" → 1.5 × 10000 +
                // 2000 = 17000 억.
                g[1].isNotEmpty() -> Amount(m.value, g[1].toDouble() * 10000 + (g[3].takeIf { it.isNotEmpty() }?.replace(",", "")?.toDouble() ?: 0.0))
                g[5].isNotEmpty() -> Amount(m.value, g[5].replace(",", "").toDouble())
                // 10000 만 make one 억, e.g. "3,000만" → 0.3 억.
                g[7].isNotEmpty() -> Amount(m.value, g[7].replace(",", "").toDouble() / 10000)   // 만→억
                else -> null
            }
        }.toList()

    /**
     * Tolerance is 0.6% of b, with a floor of 0.05 억, e.g. b = 1000 allows ±6 and b = 1 allows
     * ±0.05.
     */
    private fun same(a: Double, b: Double): Boolean =
        kotlin.math.abs(a - b) <= max(kotlin.math.abs(b) * 0.006, 0.05)

    /** 값의 유효숫자 digit 문자열 (부호·소수점·앞뒤 0 제외). */
    private fun digits(x: Double): String =
        "%.6f".format(kotlin.math.abs(x)).replace(".", "").trimStart('0').trimEnd('0')

    /**
     * 10x/100x/0.1x/0.01x slip 대상. digit 이 같은 후보를 최우선으로 하고,
     * digit 일치 후보가 없을 때만 허용오차 내 근접 1건.
     */
    private fun slipTarget(v: Double, corpus: List<Double>): Double? {
        val d = digits(v)
        // With fewer than 3 significant digits (e.g. 5 against 50), a shifted value is too easily
        // a coincidence, so no target is offered.
        if (d.length < 3) return null   // 3자리 미만은 모호 피함
        val ks = listOf(10.0, 100.0, 0.1, 0.01)
        // 1) digit 일치 (strongest)
        val exact = ks.flatMap { k -> corpus.filter { same(v * k, it) && digits(it) == d } }.distinct()
        // More than one digit-matching candidate is ambiguous, so nothing is corrected.
        if (exact.isNotEmpty()) return exact.singleOrNull()   // 다수 모호하면 안전 포기
        // 2) digit 일치 없으면 허용오차 내 근접 1건만
        return ks.flatMap { k -> corpus.filter { same(v * k, it) } }.distinct().singleOrNull()
    }

    /** eok → 원문 표기(조/억 또는 兆/億)로 포맷. */
    private fun format(eok: Double, original: String): String {
        val usedJo = true
        val jp = original.contains('億') || original.contains('兆')
        val (joW, eokW) = if (jp) "兆" to "億" else "조" to "억"
        // For example, 15000 → "1조 5,000억" and 20000.3 → "2조", because a remainder under 0.5 억 is
        // dropped.
        return if (eok >= 10000) {
            val jo = kotlin.math.floor(eok / 10000).toLong()
            val rest = eok - jo * 10000
            if (rest < 0.5) "${jo}${joW}" else "${jo}${joW} ${fmt(rest)}${eokW}"
        } else {
            // 억 단위
            fmt(eok) + eokW
        }
    }

    data class Fix(val from: String, val to: String, val section: String)

    /** text 및 현지화된 text 에서 추출한 금액(억)의 distinct 목록. */
    fun corpus(text: String, lang: String?): List<Double> =
        (amounts(text) + amounts(AmountFormat.localize(text, lang)))
            .map { it.eok }.distinct()

    /**
     * Auto-correct a section: for each amount whose magnitude has no support in
     * that section's corpus, if it deviates ~100x/10x/0.1x/0.01x from a uniquely
     * supported value, rewrite the TEXT number in place (DOM). Only text nodes
     * are edited — ids/href/structure untouched.
     */
    fun fix(sections: List<Element>, corpusFor: (String) -> List<Double>): List<Fix> {
        val out = mutableListOf<Fix>()
        for (sec in sections) {
            val corpus = corpusFor(sec.id()).distinct()
            if (corpus.isEmpty()) continue
            // A) 본문 텍스트 산재 금액 — 각 amount 가 해당 섹션 corpus 에 근거 없을 때만 배율 slip fix.
            for (node in sec.select("*").toList()
                .filter { it.tagName() !in setOf("script", "style", "code", "pre") }
                .flatMap { it.textNodes() }) {
                var text = node.wholeText
                for (a in amounts(text)) {
                    if (corpus.any { same(a.eok, it) }) continue
                    val d = slipTarget(a.eok, corpus) ?: continue
                    val to = format(d, a.text)
                    // 포맷 결과가 원문과 같으면 변경 아님 → fix 로 치지 않는다.
                    val r = Regex("(?<![\\d.,])" + Regex.escape(a.text))
                    if (to != a.text && r.containsMatchIn(text)) {
                        text = r.replaceFirst(text, to)
                        out.add(Fix(a.text, to, sec.id()))
                    }
                }
                // The text node is written back only if something changed, so the element
                // structure and attributes stay as they are.
                if (text != node.wholeText) node.text(text)
            }
        }
        return out
    }

    /** Fix 숫자 in plain text. 각 금액이 corpus 에 근거 없을 때만 배율 slip fix. */
    fun fixText(text: String, corpus: List<Double>): Pair<String, List<Fix>> {
        if (corpus.isEmpty()) return text to emptyList()
        var t = text
        val out = mutableListOf<Fix>()
        // The regex below replaces every occurrence, so each distinct amount text is handled only
        // once.
        for (a in amounts(text).distinctBy { it.text }) {
            if (corpus.any { same(a.eok, it) }) continue
            val d = slipTarget(a.eok, corpus) ?: continue
            val to = format(d, a.text)
            // 포맷 결과가 원문과 같으면 변경 아님 → fix 아님. 앞에 숫자가 붙은 곳은 치환하지 않는다.
            if (to != a.text) { t = Regex("(?<![\\d.,])" + Regex.escape(a.text)).replace(t, to); out.add(Fix(a.text, to, "")) }
        }
        return t to out
    }

    /** value 에 unitText 배율(억원 기준)을 곱한 값이 corpusEok 와 허용오차 내 일치하는지.
     *  null = unitText 단위 미인식. */
    fun chartValueOk(value: Double, unitText: String, corpusEok: List<Double>): Boolean? {
        val u = unitText
        // Order matters: 천억 and 십억 contain 억, so they are tested before the plain 억 rule. billion
        // and million count only when a won marker is present.
        val mult = when {
            Regex("조|兆|trillion", RegexOption.IGNORE_CASE).containsMatchIn(u) -> 10000.0
            Regex("천억").containsMatchIn(u) -> 1000.0
            Regex("십억").containsMatchIn(u) || (Regex("billion", RegexOption.IGNORE_CASE).containsMatchIn(u) && Regex("원|won|KRW", RegexOption.IGNORE_CASE).containsMatchIn(u)) -> 10.0
            Regex("억|億").containsMatchIn(u) -> 1.0
            Regex("백만|million", RegexOption.IGNORE_CASE).containsMatchIn(u) && Regex("원|won|KRW", RegexOption.IGNORE_CASE).containsMatchIn(u) -> 0.01
            else -> return null
        }
        // The sign is ignored, so negative chart values are matched by magnitude.
        val eok = kotlin.math.abs(value) * mult
        return corpusEok.any { same(eok, it) }
    }

    /**
     * Whole numbers print with grouping, e.g. "1,234". Other values print with one decimal.
     */
    private fun fmt(x: Double): String =
        if (kotlin.math.abs(x - Math.round(x)) < 1e-6) "%,d".format(Math.round(x)) else "%,.1f".format(x)
}
