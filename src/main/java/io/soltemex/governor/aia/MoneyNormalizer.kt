package io.soltemex.governor.aia

/**
 * Rewrites dollar amounts in text into Korean, Japanese or Chinese scale units
 * (조/억/만, 兆/億/万) and appends the language's dollar word.
 *
 * Pure string transforms; amounts are never converted to another currency.
 */
object MoneyNormalizer {

    /**
     * Comma-grouped form is tried first, so "1,234.5" is taken whole instead of stopping at "1".
     */
    private const val NUMBER_PATTERN = """\d{1,3}(?:,\d{3})+(?:\.\d+)?|\d+(?:\.\d+)?"""

    /**
     * The letter lookahead stops a single-letter unit from matching the start of a word, e.g. "$5
     * Bonds". IGNORE_CASE also lets "m" and "b" count as units.
     */
    private val SCALED_AMOUNT_PATTERN = Regex(
        """(?:US\$|\$|USD\s?)\s?($NUMBER_PATTERN)\s?(trillion|billion|million|tn|bn|mn|T|B|M)(?![A-Za-z])""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Same scaling for spelled-out dollar amounts — `"2.1 trillion US dollars"`,
     * `"400 billion dollars"` — which the symbol-prefixed pattern above cannot match.
     */
    private val SPELLED_DOLLAR_PATTERN = Regex(
        """($NUMBER_PATTERN)\s?(trillion|billion|million)\s?(?:US\s)?(?:dollars|USD)(?![A-Za-z])""",
        RegexOption.IGNORE_CASE
    )

    /** A range whose bounds carry a scale unit — both bounds are converted as one expression. */
    private val RANGE_SCALED_PATTERN = Regex(
        """(?:US\$|\$)\s?($NUMBER_PATTERN)\s?[-–~]\s?(?:US\$|\$)?\s?($NUMBER_PATTERN)\s?(trillion|billion|million|tn|bn|mn|T|B|M)(?![A-Za-z])""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Only regex-captured units reach this, so any other unit falls to million.
     */
    private fun unitScale(unit: String): Double = when (unit.lowercase()) {
        "trillion", "tn", "t" -> 1e12
        "billion", "bn", "b" -> 1e9
        else -> 1e6   // million / mn / m
    }

    private fun parseNumber(text: String): Double = text.replace(",", "").toDouble()

    /** A dollar range with no scale unit after it. */
    private val RANGE_PATTERN = Regex(
        """(?:US\$|\$)\s?($NUMBER_PATTERN)\s?[-–~]\s?(?:US\$|\$)\s?($NUMBER_PATTERN)(?![\d.,]|\s?(?:trillion|billion|million|tn|bn|mn|[TBM])(?![A-Za-z])|\s?(?:조|억|만|兆|億|万))""",
        RegexOption.IGNORE_CASE
    )

    /** A single dollar amount with no scale unit after it. */
    private val SINGLE_PATTERN = Regex(
        """(?:US\$|\$)\s?($NUMBER_PATTERN)(?![\d.,]|\s?(?:trillion|billion|million|tn|bn|mn|[TBM])(?![A-Za-z])|\s?(?:조|억|만|兆|億|万))""",
        RegexOption.IGNORE_CASE
    )

    /** A dollar amount already followed by a CJK scale unit, optionally with a currency word. */
    private val KOREAN_UNIT_PATTERN = Regex(
        """(?:US\$|\$)\s?($NUMBER_PATTERN)\s?(조|억|만|兆|億|万)(\s?(?:달러|ドル|美元))?"""
    )

    /**
     * Expresses a value in the scale units of the given language.
     *
     * One output unit per language:
     *   ko: 1e12→"조" 1e8→"억" 1e4→"만"
     *   ja/zh: 1e12→"兆" 1e8→"億" 1e4→"万"
     * No currency word is added here. Values below 10,000 keep plain comma formatting.
     * Returns null for unsupported langs.
     */
    fun formatScaled(value: Double, lang: String): String? {
        val (trillion, hundredMillion, tenThousand) = when (lang) {
            "ko" -> Triple("조", "억", "만")
            "ja", "zh" -> Triple("兆", "億", "万")
            else -> return null
        }
        // Largest fitting unit wins. In ko, 2.1e12 gives "2.1조", 4e11 gives "4,000억" and 5e6 gives
        // "500만".
        return when {
            value >= 1e12 -> "${formatNumber(value / 1e12)}$trillion"
            value >= 1e8 -> "${formatNumber(value / 1e8)}$hundredMillion"
            value >= 1e4 -> "${formatNumber(value / 1e4)}$tenThousand"
            else -> formatNumber(value)
        }
    }

    /** Appended right after a converted amount; the amount itself stays in dollars. */
    private fun currencyWord(lang: String): String = when (lang) {
        "ko" -> " 달러"
        "ja" -> "ドル"
        "zh" -> "美元"
        else -> ""
    }

    /**
     * Applies both scale-unit conversion and dollar-word addition.
     * Only runs for ko/ja/zh.
     */
    fun normalizeMoney(text: String, lang: String?): String {
        // A tag such as "ko-KR" is cut to "ko". A null lang returns the text unchanged.
        val code = lang?.lowercase()?.take(2) ?: return text
        if (code !in setOf("ko", "ja", "zh") || text.isEmpty()) return text

        // Ranges must go first. On "$1-$2 billion", the single-amount pass would otherwise convert
        // only "$2 billion" and leave "$1-" behind.
        var result = RANGE_SCALED_PATTERN.replace(text) { matchResult ->
            val scale = unitScale(matchResult.groupValues[3])
            // Both bounds share the one trailing unit. In ko, "$1.5-2 billion" becomes "15억~20억
            // 달러".
            val low = formatScaled(parseNumber(matchResult.groupValues[1]) * scale, code)
            val high = formatScaled(parseNumber(matchResult.groupValues[2]) * scale, code)
            if (low != null && high != null) "$low~$high${currencyWord(code)}" else matchResult.value
        }
        result = SCALED_AMOUNT_PATTERN.replace(result) { matchResult ->
            val value = parseNumber(matchResult.groupValues[1]) *
                unitScale(matchResult.groupValues[2])
            formatScaled(value, code)?.let { "$it${currencyWord(code)}" } ?: matchResult.value
        }
        result = SPELLED_DOLLAR_PATTERN.replace(result) { matchResult ->
            val value = parseNumber(matchResult.groupValues[1]) *
                unitScale(matchResult.groupValues[2])
            formatScaled(value, code)?.let { "$it${currencyWord(code)}" } ?: matchResult.value
        }

        // Output from the earlier passes has no "$", so it is not matched again here. An existing
        // currency word is kept; otherwise the language's word is added.
        result = KOREAN_UNIT_PATTERN.replace(result) { matchResult ->
            val number = matchResult.groupValues[1]
            val unit = matchResult.groupValues[2]
            val currency = matchResult.groupValues[3].ifEmpty { currencyWord(code) }
            "$number$unit$currency"
        }

        // These last two passes skip amounts followed by a scale unit, which were handled above.
        // "$" is dropped only next to CJK text, so English sentences keep it. `result` still holds
        // this pass's input until replace returns, so match ranges index into it.
        result = RANGE_PATTERN.replace(result) { matchResult ->
            if (hasCjkNearby(result, matchResult.range)) {
                "${matchResult.groupValues[1]}~${matchResult.groupValues[2]}${currencyWord(code)}"
            } else {
                matchResult.value
            }
        }

        result = SINGLE_PATTERN.replace(result) { matchResult ->
            if (hasCjkNearby(result, matchResult.range)) {
                "${matchResult.groupValues[1]}${currencyWord(code)}"
            } else {
                matchResult.value
            }
        }

        return result
    }

    /**
     * Rounds to 2 decimals and drops trailing zeros: 15.0 gives "15", 1.50 gives "1.5", 12345.678
     * gives "12,345.68".
     */
    private fun formatNumber(value: Double): String {
        val rounded = (value * 100).let { Math.round(it) / 100.0 }
        return if (rounded == kotlin.math.floor(rounded)) {
            "%,d".format(rounded.toLong())
        } else {
            "%,.2f".format(rounded).trimEnd('0').trimEnd('.')
        }
    }

    /** True when Hangul, kana or a CJK ideograph appears within 8 characters of the match. */
    private fun hasCjkNearby(text: String, range: IntRange): Boolean {
        val windowSize = 8
        val start = maxOf(0, range.first - windowSize)
        val end = minOf(text.length, range.last + 1 + windowSize)
        // The match itself is excluded. Only up to 8 characters on each side count, clipped at the
        // string ends.
        val context = text.substring(start, range.first) + text.substring(minOf(text.length, range.last + 1), end)
        return context.any { it.code in 0xAC00..0xD7A3 || it.code in 0x3040..0x30FF || it.code in 0x4E00..0x9FFF }
    }
}
