package io.soltemex.governor.aia

/**
 * 본문의 달러 금액을 언어별 큰 금액 단위로 현지화.
 *  - ko: 조(1조 = 1,000,000M) / 억(100M) / 만(10k)
 *  - ja/zh: 兆(1兆 = 1,000,000M) / 億(100M) / 万(10k)
 * 현지어 산문(비숫자)은 불변.
 */
object AmountFormat {
    /**
     * Comma-grouped form is tried first, so "1,234,567.5" matches whole instead of stopping at
     * "1".
     */
    private const val NUM = """\d{1,3}(?:,\d{3})+(?:\.\d+)?|\d+(?:\.\d+)?"""

    // --- 영어 M/B/T ---
    private val dollarScale = Regex(
        """(?:US\$|\$|USD\s?)\s?($NUM)\s?(trillion|billion|million|tn|bn|mn|T|B|M)(?![A-Za-z])""",
        RegexOption.IGNORE_CASE)
    private val scaleDollar = Regex(
        """($NUM)\s?(trillion|billion|million)\s?(?:US\s)?(?:dollars|USD)(?![A-Za-z])""",
        RegexOption.IGNORE_CASE)
    /**
     * Must run before dollarScale, or "$3-$5B" would have only "$5B" converted and leave "$3"
     * unscaled.
     */
    private val dollarRange = Regex(
        """(?:US\$|\$)\s?($NUM)\s?[-–~]\s?(?:US\$|\$)?\s?($NUM)\s?(trillion|billion|million|tn|bn|mn|T|B|M)(?![A-Za-z])""",
        RegexOption.IGNORE_CASE)

    // --- 일반 $N [,NNN,NNN] → 현지 큰단위 + 달러 ---
    // 범위 먼저(상한 뒤가 조/억/만·T/B/M 단위면 제외), 단일은 그 다음.
    private val plainRange = Regex(
        """(?:US\$|\$)\s?($NUM)\s?[-–~]\s?(?:US\$|\$)\s?($NUM)(?![\d.,]|\s?(?:trillion|billion|million|tn|bn|mn|[TBM])(?![A-Za-z])|\s?(?:조|억|만|兆|億|万))""",
        RegexOption.IGNORE_CASE)
    /**
     * The lookahead skips amounts already followed by a scale word or local unit. Excluding
     * digits, dots and commas stops backtracking from matching a shorter prefix of the number.
     */
    private val plainDollar = Regex(
        """(?:US\$|\$)\s?($NUM)(?![\d.,]|\s?(?:trillion|billion|million|tn|bn|mn|[TBM])(?![A-Za-z])|\s?(?:조|억|만|兆|億|万))""",
        RegexOption.IGNORE_CASE)

    // --- 이미 현지 단위가 붙은 $N조 / $N億 등 ---
    // 그룹1 수, 그룹2 단위(조/兆/억/万 …), 그룹3 통화꼬리(달러/ドル/美元, 없을 수도).
    private val dollarLocalUnit = Regex(
        """(?:US\$|\$)\s?($NUM)\s?(조|억|만|兆|億|万)(\s?(?:달러|ドル|美元))?""")

    /** 영어 스케일 단어(trillion/billion/… 및 약어)의 배수. 그 외는 백만. */
    private fun scaleOf(word: String): Double = when (word.lowercase()) {
        "trillion", "t", "tn" -> 1e12
        "billion", "b", "bn" -> 1e9
        else -> 1e6
    }
    private fun num(s: String) = s.replace(",", "").toDouble()

    /** 금액(달러)을 언어별 큰 단위 문자열로. 지원하지 않는 언어면 null. */
    fun units(amount: Double, lang: String): String? {
        fun fmt(v: Double): String {
            // Rounds to two decimals and drops trailing zeros: 7.2e9/1e8 = 72 → "72억", 1.5e12/1e12
            // → "1.5조", 12.5e6/1e4 → "1,250만".
            val r = Math.round(v * 100) / 100.0
            return if (r == Math.floor(r)) "%,d".format(r.toLong())
            else "%,.2f".format(r).trimEnd('0').trimEnd('.')
        }

        val (cho, eok, man) = when (lang) {
            "ko" -> Triple("조", "억", "만")
            "ja", "zh" -> Triple("兆", "億", "万")
            else -> return null
        }
        // Amounts under 10,000 (including negatives) get no unit.
        return when {
            amount >= 1e12 -> "${fmt(amount / 1e12)}$cho"
            amount >= 1e8 -> "${fmt(amount / 1e8)}$eok"
            amount >= 1e4 -> "${fmt(amount / 1e4)}$man"
            else -> fmt(amount)
        }
    }
    /**
     * Only the Korean suffix carries a leading space.
     */
    private fun currency(lang: String) = when (lang) {
        "ko" -> " 달러"; "ja" -> "ドル"; "zh" -> "美元"; else -> ""
    }

    fun localize(text: String, lang: String?): String {
        // Only the first two letters count, so "ko-KR" is treated as "ko".
        val l = lang?.lowercase()?.take(2) ?: return text
        if (l !in setOf("ko", "ja", "zh") || text.isEmpty()) return text

        // 매치 앞뒤 8자 안에 한글·가나·한자가 있으면 현지어 문맥으로 본다.
        fun inLocalText(s: String, r: IntRange): Boolean {
            // The window is clipped at both ends of the string, so matches near the edges see
            // fewer than 8 characters.
            val around = s.substring(maxOf(0, r.first - 8), r.first) +
                s.substring(minOf(s.length, r.last + 1), minOf(s.length, r.last + 9))
            return around.any {
                it in '\uAC00' until '\uD7A4' || it in '\u3040' until '\u3100' || it in '\u4E00' until '\uA000'
            }
        }

        var t = text
        // 1) 영어 M/B/T 등 큰 스케일 → 현지 큰단위 + 달러
        //    범위(상한 B/M/T)
        t = dollarRange.replace(t) { m ->
            val scale = scaleOf(m.groupValues[3])
            "\$${units(num(m.groupValues[1]) * scale, l)}-\$${units(num(m.groupValues[2]) * scale, l)}${currency(l)}"
        }
        //    단일 $7T / $7.2B / $12.5M / US$3B
        t = dollarScale.replace(t) { m ->
            "\$${units(num(m.groupValues[1]) * scaleOf(m.groupValues[2]), l)}${currency(l)}"
        }
        //    단어형 8 trillion dollars / 0.7 billion US dollars
        t = scaleDollar.replace(t) { m ->
            "\$${units(num(m.groupValues[1]) * scaleOf(m.groupValues[2]), l)}${currency(l)}"
        }
        // 2) 이미 현지 단위가 붙은 금액: 통화꼬리를 언어에 맞춘다.
        t = dollarLocalUnit.replace(t) { m ->
            "\$${m.groupValues[1]}${m.groupValues[2]}${currency(l)}"
        }
        // 3) 일반 $lo-$hi 범위 → 현지 큰단위 + 달러 (현지어 문맥일 때만)
        var src = t
        // m.range indexes src, not the string being built, so the context check must read src.
        t = plainRange.replace(src) { m ->
            if (!inLocalText(src, m.range)) m.value
            else "\$${units(num(m.groupValues[1]), l)}-\$${units(num(m.groupValues[2]), l)}${currency(l)}"
        }
        // 4) 일반 $N → 현지 큰단위 + 달러 (현지어 문맥일 때만, ja 는 통화 접미 생략)
        src = t
        t = plainDollar.replace(src) { m ->
            if (!inLocalText(src, m.range)) return@replace m.value
            val n = num(m.groupValues[1])
            // Only plain amounts drop "ドル" for ja; ranges and scaled amounts still get it.
            val sfx = if (l == "ja") "" else currency(l)
            "\$${units(n, l)}$sfx"
        }
        return t
    }
}
