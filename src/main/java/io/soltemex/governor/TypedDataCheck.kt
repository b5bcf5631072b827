package io.soltemex.governor

/**
 * Notices scripts that write their data as literal numbers into the code, and supplies
 * caveats for the model and for the final answer when most of those numbers appear in
 * no fetched output and no user message.
 *
 * It refuses nothing; it only returns caveat text or null.
 */
internal object TypedDataCheck {

    /** A bracketed list with at least 20 characters and no nested brackets. */
    private val LIST = Regex("""\[([^\[\]]{20,})]""")

    /**
     * Matches an optional minus and an optional decimal part, so "[1.5, -2, 30]" yields "1.5",
     * "-2" and "30". "1,234" yields "1" and "234".
     */
    private val NUM = Regex("""-?\d+(?:\.\d+)?""")

    /**
     * The literal numbers a script writes into its data.
     *
     * Only the contents of bracketed lists matched by [LIST] are considered.
     */
    fun typedNumbers(code: String): List<String> =
        LIST.findAll(code).flatMap { m -> NUM.findAll(m.groupValues[1]).map { it.value }.toList() }.toList()

    /**
     * If this script types in its data, a caveat for the model; otherwise null.
     *
     * Needs at least 20 typed numbers, of which at least 60% appear in no user message
     * and no OBSERVATION entry of [history]. The noted numbers are remembered in the
     * session's turn cache for [disclosure].
     */
    fun note(command: String, history: List<String>, session: ConversationSession): String? {
        val typed = typedNumbers(command)
        if (typed.size < 20) return null

        // Numbers already noted this turn do not count as sourced, even if they appear
        // in the sources.
        val prev = session.turnIntentCache[KEY] as? String ?: ""
        val previouslyNoted = prev.split(' ').filter { it.isNotBlank() }.toSet()

        // User messages count as sources too, not only fetched output.
        val userAsked = session.history
            .filter { it.role == MessageRole.USER }
            .map { it.content }
        // Numbers are compared as exact strings, so "3.0" in a source does not match a typed "3".
        val sourced = (userAsked + history.filter { it.startsWith("OBSERVATION") })
            .joinToString("\n")
            .let { NUM.findAll(it).map { m -> m.value }.toSet() }
            .minus(previouslyNoted)
        // Duplicates stay in the list, so a repeated unsourced number counts once per occurrence.
        val unsourced = typed.filter { it !in sourced }

        // Note only when at least 60% of the typed numbers are unsourced.
        if (unsourced.size < typed.size * 0.6) return null

        // Stores the union with earlier notes as a space-separated string, which is the format
        // both reads split on.
        session.turnIntentCache[KEY] = (previouslyNoted + typed).joinToString(" ")
        println(
            "[GUARD][TYPED-DATA] 코드에 직접 적은 숫자 ${typed.size}개 중 받은 출력·사용자 메시지에 없는 것 ${unsourced.size}개"
        )
        return "⚠ TYPED-IN DATA: this script has ${typed.size} numbers written directly into " +
            "the code as data, and ${unsourced.size} of them appear in no fetched output " +
            "and no user message of this task. Numbers you type are not data from a source. " +
            "Do not present them, or anything computed from them, as data from a source " +
            "(for example 'World Bank data'). Get the real data — fix the request or use " +
            "another official source — or tell the user plainly that the data could not be " +
            "obtained."
    }

    /**
     * The caveat to prepend to the final answer if it carries at least two of the numbers
     * noted as typed-in data, in the session's language (Korean by default); otherwise null.
     */
    fun disclosure(finalText: String, session: ConversationSession): String? {
        val typed = (session.turnIntentCache[KEY] as? String ?: "")
            .split(' ').filter { it.isNotBlank() }.toSet()
        if (typed.isEmpty()) return null

        // Counts occurrences, not distinct values, so one noted number written twice reaches the
        // threshold.
        val carried = NUM.findAll(finalText).count { it.value in typed }
        if (carried < 2) return null

        // Only the first two letters matter, case-insensitively: "ko-KR" gives Korean, and "EN"
        // gives English through the else branch.
        return when ((session.sessionLanguage ?: "ko").lowercase().take(2)) {
            "ko" -> "⚠ 확인 필요: 이 답의 일부 수치는 자료원에서 받은 데이터가 아니라, " +
                "데이터를 받지 못한 상태에서 코드에 직접 입력된 값으로 계산되었습니다. " +
                "실제 자료로 다시 확인하기 전에는 사용하지 마세요."
            "ja" -> "⚠ 要確認: この回答の一部の数値は、データ元から取得したものではなく、" +
                "データを取得できない状態でコードに直接入力された値から計算されています。" +
                "実データで再確認するまで使用しないでください。"
            else -> "⚠ Check needed: some figures in this answer were not obtained from " +
                "the data source — they were computed from values typed into the code " +
                "after the data could not be fetched. Do not use them until they are " +
                "checked against the real data."
        }
    }

    private const val KEY = "TYPED_DATA_NUMS"
}
