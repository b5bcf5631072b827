package io.soltemex.governor

import java.util.Locale

object TypedDataGuard {

    /** [item, item, ...] text — a bracketed run of at least 20 characters. */
    private val bracketPattern = Regex("""\[([^\[\]]{20,})]""")

    /** Integer or decimal number anywhere — the unit of typed data. */
    private val numberPattern = Regex("""-?\d+(?:\.\d+)?""")

    private const val TYPED_DATA_NUMS_KEY = "TYPED_DATA_NUMS"

    /**
     * Numeric items of bracketed lists in the script. A list counts only if it
     * has at least 8 numbers and numbers make up at least 80% of its items.
     * Lists that look like calendar years (all integers in 1800-2100) or a
     * consecutive ascending integer run are skipped.
     */
    fun splitBracketedItems(s: String): List<String> =
        bracketPattern.findAll(s).flatMap { m ->
            val items = m.groupValues[1].split(",")
                .map { it.trim().trim('\'', '"') }
                .filter { it.isNotEmpty() }
            // matches requires the whole item to be a number, so items like "12%" or "3kg" count
            // as non-numeric.
            val nums = items.filter { numberPattern.matches(it) }
            // For example, 10 items need at least 8 numbers, and 12 items need 10, since 9.6
            // rounds up.
            if (nums.size < 8 || nums.size < items.size * 0.8) {
                emptyList()                      // not a numeric list — prose in brackets
            } else {
                val ints = nums.mapNotNull { it.toLongOrNull() }
                // ints.size == nums.size means any decimal item turns off both skips. For example,
                // [1, 2, ..., 10] is consecutive and is skipped.
                val yearLike = ints.size == nums.size && ints.all { it in 1800L..2100L }
                val consecutive = ints.size == nums.size &&
                    ints.zipWithNext().all { (a, b) -> b - a == 1L }
                if (yearLike || consecutive) emptyList() else nums
            }
        }.toList()

    /**
     * Called before a script runs. If the script hardcodes a series of numbers
     * that mostly appear neither in the user's messages nor in the observations
     * passed in, the numbers are recorded as typed in the session metadata and
     * a caveat is returned to append to the script's output.
     *
     * Returns the caveat string, or null.
     */
    fun checkTypedNumbers(
        script: String,
        previousObservations: List<String>,
        session: ConversationSession2
    ): String? {
        val items = splitBracketedItems(script)
        // The count spans every qualifying list in the script and keeps duplicates.
        if (items.size < 20) return null          // not series-sized data — keys, ids, small examples pass

        // Numbers already recorded as typed in this session
        val exempt = (session.getMetadata()[TYPED_DATA_NUMS_KEY] as String? ?: "")
            .split(" ").filter { it.isNotBlank() }.toSet()

        val userContents = session.getMessages()
            .filter { it.role == MessageRole.USER }
            .map { it.content }

        // Numbers seen in user messages and observations; previously typed numbers do not count as seen
        val userText = (userContents + previousObservations.filter { it.startsWith("OBSERVATION") }).joinToString("\n")
        // Subtracting exempt keeps numbers already recorded as typed from counting as seen when a
        // later observation merely prints them back, so rerunning the same hardcoded series still
        // gets the caveat.
        val userNumbers = numberPattern.findAll(userText).map { it.value }.toSet() - exempt
        val suspicious = items.filter { it !in userNumbers }
        // For example, 25 items need at least 15 unseen ones for the caveat.
        if (suspicious.size < items.size * 0.6) return null

        // Stored as a space-separated set that only grows across calls. Comparison is by exact
        // text, so "3" and "3.0" are different numbers.
        session.getMetadata()[TYPED_DATA_NUMS_KEY] = (exempt + items).joinToString(" ")
        val warn = "[GUARD][TYPED-DATA] 코드에 직접 적은 숫자 ${items.size}개 중 " +
            "받은 출력·사용자 메시지에 없는 것 ${suspicious.size}개"
        println(warn)

        return "⚠ TYPED-IN DATA: this script has ${items.size} numbers written directly " +
            "into the code as data, and ${suspicious.size} of them appear in no fetched " +
            "output and no user message of this task. Numbers you type are not data from a " +
            "source. Do not present them, or anything computed from them, as data from a " +
            "source (for example 'World Bank data'). Get the real data — fix the request or " +
            "use another official source — or tell the user plainly that the data could not " +
            "be obtained."
    }

    /**
     * Checks an answer against the numbers recorded as typed in this session.
     * If at least two of them appear in the answer, returns a caveat in the
     * session's language (Korean by default), otherwise null.
     */
    fun typedDataCaveat(answer: String, session: ConversationSession2): String? {
        val typed = (session.getMetadata()[TYPED_DATA_NUMS_KEY] as String? ?: "")
            .split(" ").filter { it.isNotBlank() }.toSet()
        if (typed.isEmpty()) return null

        // This counts occurrences, so one typed number appearing twice makes two hits.
        val hits = numberPattern.findAll(answer).count { it.value in typed }
        if (hits < 2) return null

        // take(2) maps tags such as "ja-JP" to "ja".
        val language = (session.getLanguage() ?: "ko").lowercase(Locale.ROOT).take(2)
        return when (language) {
            "ko" -> "⚠ 확인 필요: 이 답의 일부 수치는 자료원에서 받은 데이터가 아니라, " +
                "데이터를 받지 못한 상태에서 코드에 직접 입력된 값으로 계산되었습니다. " +
                "실제 자료로 다시 확인하기 전에는 사용하지 마세요."
            "ja" -> "⚠ 要確認: この回答の一部の数値は、データ元から取得したものではなく、" +
                "データを取得できない状態でコードに直接入力された値から計算されています。" +
                "実データで再確認するまで使用しないでください。"
            else -> "⚠ Check needed: some figures in this answer were not obtained from the data " +
                "source — they were computed from values typed into the code after the data " +
                "could not be fetched. Do not use them until they are checked against the real data."
        }
    }
}
