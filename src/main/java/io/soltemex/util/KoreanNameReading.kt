package io.soltemex.util

/**
 * Korean name reading — estimate the Korean (Hangul) name a romanized name probably
 * stands for, as a hint to the model when matching names the user wrote in Korean.
 */
object KoreanNameReading {

    /** Common Korean surnames, romanizations mapped to the Hangul surname. */
    private val SURNAMES = mapOf(
        "kim" to "김", "gim" to "김",
        "lee" to "이", "yi" to "이", "rhee" to "이", "ri" to "이",
        "park" to "박", "pak" to "박", "bak" to "박",
        "choi" to "최", "choe" to "최",
        "jung" to "정", "jeong" to "정", "chung" to "정",
        "kang" to "강", "gang" to "강",
        "cho" to "조", "jo" to "조",
        "yoon" to "윤", "yun" to "윤",
        "jang" to "장", "chang" to "장",
        "lim" to "임", "im" to "임",
        "han" to "한",
        "oh" to "오", "o" to "오",
        "seo" to "서", "suh" to "서",
        "shin" to "신", "sin" to "신",
        "kwon" to "권", "gwon" to "권",
        "hwang" to "황",
        "ahn" to "안", "an" to "안",
        "song" to "송",
        "ryu" to "류",
        "yoo" to "유", "yu" to "유",
        "hong" to "홍",
        "jeon" to "전", "jun" to "전",
        "ko" to "고", "go" to "고",
        "moon" to "문", "mun" to "문",
        "yang" to "양",
        "son" to "손",
        "bae" to "배",
        "baek" to "백", "paek" to "백",
        "heo" to "허", "huh" to "허",
        "nam" to "남",
        "noh" to "노", "no" to "노",
        "ha" to "하",
        "kwak" to "곽", "gwak" to "곽",
        "sung" to "성", "seong" to "성",
        "cha" to "차",
        "joo" to "주", "ju" to "주",
        "woo" to "우", "u" to "우",
        "min" to "민",
        "na" to "나",
        "jin" to "진", "ji" to "지",
        "eom" to "엄", "um" to "엄",
        "chae" to "채",
        "won" to "원",
        "cheon" to "천", "chun" to "천",
        "bang" to "방",
        "gong" to "공",
        "hyun" to "현", "hyeon" to "현",
        "yeo" to "여", "yoo" to "유",
        "byun" to "변", "byeon" to "변",
        "ham" to "함",
        "pyo" to "표",
        "do" to "도",
        "seok" to "석", "suk" to "석",
    )

    // Given-name syllables tried when reading a romanized given name; earlier ones
    // win ties.
    private const val NAME_SYLLABLES =
        "민서지현수영준우연은하윤진혜정경소유나동태호성상재승원희아예다미주빈건도시율채린인석철훈용기범규혁환한결솔가리라효세형종근명문국광대일창선숙순자옥미애란보람슬별봄겸찬휘완웅식욱택남녕길덕열섭익표필학"

    // Romanization of the Hangul initial consonants, medial vowels and final
    // consonants, in Unicode composition order.
    private val INITIAL = listOf(
        "g", "kk", "n", "d", "tt", "r", "m", "b", "pp", "s",
        "ss", "", "j", "jj", "ch", "k", "t", "p", "h",
    )
    private val MEDIAL = listOf(
        "a", "ae", "ya", "yae", "eo", "e", "yeo", "ye", "o", "wa",
        "wae", "oe", "yo", "u", "wo", "we", "wi", "yu", "eu", "ui", "i",
    )
    /**
     * Index 0 means no final consonant. Clusters and tense or aspirated finals collapse to one of
     * k, n, t, l, m, p, ng.
     */
    private val FINAL = listOf(
        "", "k", "k", "k", "n", "n", "n", "t", "l", "k",
        "m", "l", "l", "l", "p", "l", "m", "p", "p", "t",
        "t", "ng", "t", "t", "k", "t", "p", "t",
    )

    /**
     * Spellings for each syllable — initial × medial × final combinations mapped
     * to a weight (lower = more likely). Hangul is fully decomposed; finals are
     * collapsed to their representative sound.
     */
    private fun spellings(syl: Char): Map<String, Int> {
        // Standard Hangul arithmetic: 11172 = 19 initials × 21 medials × 28 finals. For example,
        // '민' is 0xBBFC; minus 0xAC00 that is 4092, which gives initial 4092/588 = 6 ("m"), medial
        // 564/28 = 20 ("i") and final 4 ("n"), so "min".
        val code = syl.code - 0xAC00
        // Characters outside the Hangul syllable block get no spellings, so they can never match a
        // given name.
        if (code < 0 || code >= 11172) return emptyMap()
        val lead = INITIAL[code / (21 * 28)]
        val vowel = MEDIAL[(code % (21 * 28)) / 28]
        val fin = FINAL[code % 28]

        // The canonical spelling costs 0 and each alternate costs 1. The silent initial ("") has
        // no alternate.
        val leadSpellings = mutableMapOf(lead to 0).also {
            when (lead) {
                "g" -> it["k"] = 1
                "d" -> it["t"] = 1
                "b" -> it["p"] = 1
                "j" -> it["ch"] = 1
                "s" -> it["sh"] = 1
                "r" -> it["l"] = 1
            }
        }
        val vowelSpellings = mutableMapOf(vowel to 0).also {
            when (vowel) {
                "yeo" -> { it["yu"] = 1; it["yo"] = 1 }
                "i" -> it["ee"] = 1
                "u" -> { it["oo"] = 1; it["woo"] = 1 }
                "ae" -> it["e"] = 1
                "eu" -> it["u"] = 1
                "eo" -> { it["u"] = 1; it["o"] = 1 }
                "oe" -> { it["oi"] = 1; it["we"] = 1 }
                "ui" -> { it["ee"] = 1; it["i"] = 1 }
            }
        }
        val finSpellings: Map<String, Int> = when (fin) {
            "l" -> mapOf("l" to 0, "r" to 1)
            "k" -> mapOf("k" to 0, "g" to 1)
            else -> mapOf(fin to 0)
        }

        val out = HashMap<String, Int>()
        // Different combinations can produce the same string, so each spelling keeps its lowest
        // weight.
        for ((l, wl) in leadSpellings) for ((v, wv) in vowelSpellings) for ((f, wf) in finSpellings) {
            val s = l + v + f
            val w = wl + wv + wf
            if ((out[s] ?: Int.MAX_VALUE) > w) out[s] = w
        }
        return out
    }

    /**
     * distinct() removes the repeated '미' and keeps its first position, so the index used as a
     * tie-breaker counts distinct syllables only.
     */
    private val SYLLABLE_SPELLINGS: List<Pair<Char, Map<String, Int>>> by lazy {
        NAME_SYLLABLES.toCharArray().distinct().map { it to spellings(it) }
    }

    /**
     * Read a romanized given name as Hangul syllables. Each syllable costs 100 plus
     * its position in the syllable list plus 80 × its spelling weight; the cheapest
     * full parse wins ("Minsu" → 민수). null when the name is not a-z only, does not
     * parse, or reads as more than 3 syllables.
     */
    private fun readGiven(given: String): String? {
        // Hyphens and apostrophes are dropped, so "Min-su", "Min'su" and "Minsu" all parse the
        // same way.
        val word = given.lowercase().replace("-", "").replace("'", "")
        if (word.isBlank()) return null
        // Digits, spaces and accented letters all reject the name.
        if (word.any { it !in 'a'..'z' }) return null // non-romanized given name → no Korean reading
        // DP over string positions: best[p] = cheapest syllable sequence covering word[0..p)
        data class Best(val score: Int, val text: String)
        val best = arrayOfNulls<Best>(word.length + 1)
        best[0] = Best(0, "")
        for (p in 0 until word.length) {
            /**
             * This position can't be reached by any parse, so nothing can extend from it.
             */
            val cur = best[p] ?: continue
            for ((ci, csw) in SYLLABLE_SPELLINGS.withIndex()) {
                val (syl, sps) = csw
                for ((sp, w) in sps) {
                    // An empty spelling would not advance the position.
                    if (sp.isNotEmpty() && word.startsWith(sp, p)) {
                        val q = p + sp.length
                        // +100 per syllable prefers fewer syllables, the list position
                        // breaks ties, +80/weight prefers canonical spellings.
                        val cand = Best(cur.score + 100 + ci + 80 * w, cur.text + syl)
                        // The strict < keeps the first candidate found when scores are equal.
                        if (best[q] == null || cand.score < best[q]!!.score) best[q] = cand
                    }
                }
            }
        }
        val b = best[word.length] ?: return null
        val n = b.text.length
        // Readings longer than 3 syllables are rejected even when the parse succeeds.
        return if (n in 1..3) b.text else null
    }

    /** "Given Family" or "Family Given" → Korean reading, or null when not name-shaped. */
    fun read(fullName: String): String? {
        val parts = fullName.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // Only names of exactly two words are read. Single names and three-word names give null.
        if (parts.size != 2) return null
        val (first, second) = parts
        // Order is ambiguous ("Given Family" vs "Family Given"); try both readings,
        // the surname-dictionary hit confirms which is the family name.
        SURNAMES[second.lowercase()]?.let { s -> readGiven(first)?.let { return s + it } }
        SURNAMES[first.lowercase()]?.let { s -> readGiven(second)?.let { return s + it } }
        return null
    }

    // Full romanized names in a command — "Given Family", the given name optionally
    // hyphenated.
    private val ROMAN_NAME = Regex("""\b([A-Z][a-z]{1,9}(?:-[a-z]{1,5})?) ([A-Z][a-z]{1,9})\b""")

    /**
     * A command's romanized names read as Korean, as one hint line for the model
     * — null when none read.
     */
    fun annotateCommand(command: String): String? {
        // The names are de-duplicated before take(12), so the cap counts distinct names. Both
        // words must be capitalized and separated by a single space.
        val pairs = ROMAN_NAME.findAll(command)
            .map { "${it.groupValues[1]} ${it.groupValues[2]}" }
            .distinct()
            .take(12)
            .mapNotNull { n -> read(n)?.let { "$n ≈ $it" } }
            .toList()
        if (pairs.isEmpty()) return null
        return "This command uses the person ${pairs.joinToString(", ")} (Korean reading of the romanized name). If that is " +
            "not the person the user named, the result is about the wrong person — redo it for the right one."
    }

    // HR-shaped name fields in API output — "firstname"/"lastname" pairs (multi-word
    // names included), and full-name fields (full_name / displayName / display_name /
    // name — "First Last").
    private val FIRST_LAST =
        Regex(""""firstname"\s*:\s*"([A-Za-z' -]{1,30})"\s*,\s*"lastname"\s*:\s*"([A-Za-z' -]{1,30})"""")
    /**
     * Only values of exactly two capitalized words match, so single names and longer names are
     * skipped.
     */
    private val FULL_NAME =
        Regex(""""(?:full_name|displayName|display_name|name)"\s*:\s*"([A-Z][a-z'-]+ [A-Z][a-z'-]+)"""")

    /** Korean readings of the HR-shaped names in raw output — one hint line for the model. */
    fun annotate(output: String): String? {
        // Skip pathologically large outputs.
        if (output.length > 3_000_000) return null
        // Insertion order is kept, so take(60) keeps the names seen first in the output.
        val names = LinkedHashSet<String>()
        for (m in FIRST_LAST.findAll(output)) {
            // Either field may hold several words. read() then rejects any total other than two
            // words.
            names += "${m.groupValues[1].trim()} ${m.groupValues[2].trim()}"
        }
        for (m in FULL_NAME.findAll(output)) names += m.groupValues[1].trim()
        val pairs = names.take(60).mapNotNull { n -> read(n)?.let { "$n ≈ $it" } }
        if (pairs.isEmpty()) return null
        return "Korean readings of these names (estimated from the romanization — match the Korean name the user " +
            "wrote against these; if none matches, that person is not in the records): ${pairs.joinToString(", ")}"
    }
}
