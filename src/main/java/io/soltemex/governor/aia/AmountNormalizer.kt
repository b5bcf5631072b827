package io.soltemex.governor.aia

import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * 금액 표기를 찾아 억 단위로 환산하고, 허용값과 맞지 않는 금액을
 * 자릿수만 다른 유일 후보 값으로 보정하는 모듈.
 */
internal object AmountNormalizer {

    /**
     * 금액 매칭 패턴.
     * - 조/억 결합형: "38조 20,250억원", "38조원", "2.5조"
     * - 단일 억/만:   "20,250억원", "5000억원", "450만원", "4,500만"
     * - 아라비아 숫자 한글 단위: "3억", "5,000억"
     */
    private val AMOUNT_PATTERN = Regex(
        // 1) 조 + [억] 결합: 38조 20,250억원 / 38조원 / 2.5조
        "(\\d+(?:\\.\\d+)?)\\s?(조|兆)(?:\\s?([\\d,]+(?:\\.\\d+)?)\\s?(억|億))?" +
            // 2) 단일 억: 20,250억 / 5000억 / 20억
            "|([\\d,]+(?:\\.\\d+)?)\\s?(억|億)" +
            // 3) 단일 만: 4,500만원 / 450만 / 35000만 (뒤에 원/円/달러/弗/명/대/톤 또는 끝이 오는 경우만)
            "|([\\d,]+(?:\\.\\d+)?)\\s?(만|万)(?=\\s?(원|円|달러|弗|명|대|톤|$))"
    )

    /** @param eok 억 단위 환산값. 예: 38조 20,250억 → 400,250 */
    data class Amount(val text: String, val eok: Double)

    /** 이상치로 판정된 수치 수정 기록 */
    data class Fix(val from: String, val to: String, val section: String)

    /** 텍스트에서 금액 표기를 찾아 "억" 값 리스트로 환산 */
    fun findAmounts(text: String): List<Amount> {
        // 매칭 전에 한글 단위 표기를 먼저 펼친다
        val expanded = SectionRunner.normalizeUnits(text)
        return AMOUNT_PATTERN.findAll(expanded).mapNotNull { match ->
            val g = match.groupValues
            val eok = when {
                // Group indexes follow the alternatives: 1–4 are 조 and the optional 억 part, 5–6
                // are single 억, and 7–9 are single 만. A group that did not match is an empty
                // string.
                g[1].isNotEmpty() -> { // 조 + 억
                    val cho = g[1].toDouble() * 10000
                    // A bare "38조" has no 억 part and counts as 0, giving 380,000. "38조 20,250억"
                    // gives 380,000 + 20,250 = 400,250.
                    val eok = g[3].replace(",", "").toDoubleOrNull() ?: 0.0
                    cho + eok
                }
                g[5].isNotEmpty() -> { // 단일 억
                    // Group 5 can be commas only, such as ",억". Such a match is dropped instead of
                    // failing.
                    g[5].replace(",", "").toDoubleOrNull() ?: return@mapNotNull null
                }
                g[7].isNotEmpty() -> { // 단일 만
                    (g[7].replace(",", "").toDoubleOrNull() ?: return@mapNotNull null) / 10000
                }
                else -> return@mapNotNull null
            }
            // Zero amounts are never returned.
            if (eok <= 0) null else Amount(match.value, eok)
        }.toList()
    }

    /** 두 "억" 단위 값이 반올림 오차 범위 내로 일치하는지 */
    private fun isWithinTolerance(a: Double, b: Double): Boolean =
        kotlin.math.abs(a - b) <= maxOf(kotlin.math.abs(b) * 0.006, 0.05)

    /**
     * 허용값 중 target을 자릿수만 이동(×10, ×100, ×0.1, ×0.01)해 맞출 수 있는 유일한 값을 찾는다.
     * 유효숫자가 3자리 미만이면 null.
     */
    private fun findUniqueCandidate(target: Double, allowed: List<Double>): Double? {
        val s = significantDigits(target)
        // Fewer than 3 significant digits is too ambiguous to rescale. For example, 7,435 gives
        // "7435" and 0.45 gives "45".
        if (s.length < 3) return null
        // 1) 유효숫자가 같고 자릿수만 다른 값 — 있으면 우선
        val scaleCandidates = listOf(10.0, 100.0, 0.1, 0.01).flatMap { scale ->
            allowed.filter { isWithinTolerance(target * scale, it) && significantDigits(it) == s }
        }.distinct()
        // If several same-digit candidates exist, this returns null and does not fall back to step
        // 2.
        if (scaleCandidates.isNotEmpty()) return scaleCandidates.singleOrNull()

        // 2) 유효숫자 조건 없이 자릿수 이동만으로 일치하는 값이 유일할 때
        val allScaleCandidates = listOf(10.0, 100.0, 0.1, 0.01).flatMap { scale ->
            allowed.filter { isWithinTolerance(target * scale, it) }
        }.distinct()
        return allScaleCandidates.singleOrNull()
    }

    /**
     * 억 단위 값을 조/억 표기로 재환산.
     * 입력 텍스트의 단위 계열(억/億 vs 조/兆)에 맞춰 같은 계열로 출력한다.
     * - 7,435억 → "7,435억"  /  38조 3,825억 → "38조 3,825억"
     * - 3.8억 → "3.8억"  /  0.45억 → "0.5억"
     */
    private fun formatWithUnit(eok: Double, sourceText: String): String {
        // If the source uses 億 or 兆, the output uses the same characters.
        val useJo = sourceText.contains('億') || sourceText.contains('兆')
        val (jo, eokUnit) = if (useJo) "兆" to "億" else "조" to "억"
        return when {
            eok >= 10000 -> {
                val cho = kotlin.math.floor(eok / 10000).toLong()
                val resternEok = eok - cho * 10000
                // For 383,825, this gives 38 and 3,825, so "38조 3,825억". A remainder under 0.5 is
                // dropped, so the result is just "38조".
                if (resternEok < 0.5) "$cho$jo" else "$cho$jo ${formatNumber(resternEok)}$eokUnit"
            }
            else -> "${formatNumber(eok)}$eokUnit"
        }
    }

    /**
     * Example: 7435.0 becomes "7435.000000" and then "7435". Leading and trailing zeros are
     * ignored.
     */
    private fun significantDigits(value: Double): String =
        "%.6f".format(kotlin.math.abs(value)).replace(".", "").trimStart('0').trimEnd('0')

    /**
     * 요소별 허용값과 맞지 않는 금액을 유일 후보 값으로 직접 수정. (부수효과: text 노드를 수정)
     * script/style/code/pre 요소의 텍스트는 건드리지 않는다.
     *
     * @param elements id가 섹션 id인 요소들
     * @param valuesFor 섹션 id → 해당 섹션에서 허용되는 숫자값 리스트
     * @return 수정 기록 (빈 리스트면 미조정)
     */
    fun fixElements(
        elements: List<Element>,
        valuesFor: (sectionId: String) -> List<Double>,
    ): List<Fix> {
        val log = mutableListOf<Fix>()
        for (el in elements) {
            val values = valuesFor(el.id()).distinct()
            if (values.isEmpty()) continue
            // select("*") includes el itself. textNodes() returns only direct children, so each
            // text node is visited once.
            val textNodes = el.select("*").toList()
                .filter { it.tagName() !in setOf("script", "style", "code", "pre") }
                .flatMap { it.textNodes() }
            for (node in textNodes) {
                var text = node.wholeText
                val amounts = findAmounts(text)
                for (amt in amounts) {
                    // This match allows 0.6% of the allowed value, with a floor of 0.05억.
                    val matchesAny = values.any { isWithinTolerance(amt.eok, it) }
                    if (matchesAny) continue

                    // 유일 후보일 때만 보정
                    val target = findUniqueCandidate(amt.eok, values) ?: continue

                    val formatted = formatWithUnit(target, amt.text)
                    // Amounts come from the original text. An earlier replacement may already have
                    // removed this one, so its presence is checked again.
                    val amtPattern = Regex("(?<![\\d.,])" + Regex.escape(amt.text))
                    if (formatted != amt.text && amtPattern.containsMatchIn(text)) {
                        // The lookbehind skips positions preceded by a digit, dot or comma. Repeated
                        // identical amounts each replace the next remaining occurrence.
                        text = amtPattern.replaceFirst(text, formatted) // 첫 매칭만 교체
                        log.add(Fix(amt.text, formatted, el.id()))
                    }
                }
                if (text != node.wholeText) node.text(text)
            }
        }
        return log
    }

    /**
     * 일반 텍스트 문자열에서 허용값과 맞지 않는 금액을 유일 후보 값으로 치환.
     * 같은 표기는 한 번만 처리하며, 앞에 숫자·점·쉼표가 붙은 위치는 치환하지 않는다.
     */
    fun normalizeText(text: String, valuesFor: List<Double>): Pair<String, List<Fix>> {
        if (valuesFor.isEmpty()) return text to emptyList()
        val log = mutableListOf<Fix>()
        var current = text
        val seen = LinkedHashSet<String>()
        // Keeping one entry per text matters because the regex below replaces every occurrence at
        // once.
        val amounts = findAmounts(text).filter { seen.add(it.text) }
        for (amt in amounts) {
            val matchesAny = valuesFor.any { isWithinTolerance(amt.eok, it) }
            if (matchesAny) continue
            val target = findUniqueCandidate(amt.eok, valuesFor) ?: continue
            val formatted = formatWithUnit(target, amt.text)
            if (formatted == amt.text) continue
            // The lookbehind stops "5억" from rewriting the tail of "25억" or "1.5억".
            current = Regex("(?<![\\d.,])" + Regex.escape(amt.text)).replace(current, formatted)
            log.add(Fix(amt.text, formatted, ""))
        }
        return current to log
    }

    /** 텍스트와 그 정규화 결과에서 찾은 금액을 억 단위 값으로 중복 없이 모은다 */
    fun collectValues(explicit: String, ragText: String?): List<Double> {
        val all = findAmounts(explicit) + findAmounts(MoneyNormalizer.normalizeMoney(explicit, ragText))
        return all.map { it.eok }.distinct()
    }

    /** 문맥 단위로 환산한 금액 수치가 허용값(억)과 일치하는지. 단위를 알 수 없으면 null */
    fun matchesScaledValue(eok: Double, contextText: String, allowedEok: List<Double>): Boolean? {
        val multiplier = when {
            Regex("조|兆|trillion", RegexOption.IGNORE_CASE).containsMatchIn(contextText) -> 10_000.0
            // "천억" contains "억", so it must be tested before the plain 억 branch.
            Regex("천억").containsMatchIn(contextText) -> 1_000.0
            Regex("십억").containsMatchIn(contextText) -> 10.0
            Regex("억|億").containsMatchIn(contextText) -> 1.0
            Regex("십억|billion", RegexOption.IGNORE_CASE).containsMatchIn(contextText) &&
                Regex("원|won|KRW", RegexOption.IGNORE_CASE).containsMatchIn(contextText) -> 10.0
            Regex("백만|million", RegexOption.IGNORE_CASE).containsMatchIn(contextText) &&
                Regex("원|won|KRW", RegexOption.IGNORE_CASE).containsMatchIn(contextText) -> 0.01
            else -> null
        }
        if (multiplier != null) {
            // Example: 3.8 with "조" in context gives 38,000억.
            val scaledEok = kotlin.math.abs(eok) * multiplier
            return allowedEok.any { isWithinTolerance(scaledEok, it) }
        }
        return null
    }

    /**
     * Whole values print with no decimal, for example "7,435". Others print with one decimal, for
     * example 0.45 becomes "0.5". The grouping separator follows the default locale.
     */
    private fun formatNumber(value: Double): String =
        if (kotlin.math.abs(value - kotlin.math.round(value)) < 0.000001) {
            "%,d".format(kotlin.math.round(value).toLong())
        } else {
            "%,.1f".format(value)
        }
}
