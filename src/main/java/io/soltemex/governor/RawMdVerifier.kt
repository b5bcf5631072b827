/*
 * Finds the most recently modified .md file in a session's sandbox directory under the user's home
 * and measures it: text length, markdown tables, digit runs, distinct years, distinct URLs and
 * "*Source: [" lines. verify compares those measurements with fixed thresholds and collects each
 * miss into a VerifyFail with an attempt counter, but returns null at once while DISABLED is true.
 * measureActual reports the same counts as one text line. Both share countMarkdownTables, and
 * nothing is kept between calls.
 */
package io.soltemex.governor

import java.io.File

/**
 * RawMdVerifier — 세션 sandbox 의 가장 최근 .md 결과물 검증/측정.
 *
 * DISABLED = true 이므로 verify() 는 항상 null 을 반환한다.
 * measureActual() 은 측정 결과 문자열을 그대로 제공한다.
 */
object RawMdVerifier {

    /** true 면 verify() 즉시 null. */
    const val DISABLED: Boolean = true

    /**
     * Only appears as the denominator in the failure message; verify itself does not stop retrying
     * at this count.
     */
    const val MAX_RETRY = 3

    data class VerifyFail(
        val failedRules: List<String>,
        val failMessage: String,
        val retryCount: Int
    )

    /**
     * mode 1+2 통합 검증 (rawMd 대조 + 사용자 rawCriteria 대조).
     *
     * DISABLED 시 항상 null 반환.
     */
    @Suppress("UNUSED_PARAMETER")
    fun verify(
        userMandate: String,
        userId: Long?,
        sessionId: String,
        doneVerificationCount: Int
    ): VerifyFail? {
        if (DISABLED) return null
        /**
         * The attempt number shown is one past the completed count, so 0 done verifications gives
         * "attempt 1/3" and a retryCount of 1.
         */
        val retryCount = doneVerificationCount
        val sandboxDir = File(
            System.getProperty("user.home"),
            ".soltemex/sandbox/home/$userId/sessions/$sessionId"
        )
        if (!sandboxDir.exists()) return null

        /**
         * listFiles yields null when the path is not a readable directory, which ends in null;
         * among files with equal lastModified, the first one listed wins.
         */
        val recentMd = sandboxDir.listFiles { f ->
            f.isFile && f.name.endsWith(".md", ignoreCase = true)
        }?.maxByOrNull { it.lastModified() } ?: return null

        val content = try {
            recentMd.readText(Charsets.UTF_8)
        } catch (_: Exception) {
            return null
        }

        val failedRules = mutableListOf<String>()

        // mode 1: rawMd 대조 (file_size / table_count / number_count / year_count / url_count)
        if (content.length < 1024) failedRules.add("file_size < 1KB")

        val tableCount = countMarkdownTables(content)
        if (tableCount < 3) failedRules.add("table_count < 3")

        /**
         * Needs at least two characters, so single digits are skipped and "1,234" counts as one
         * match.
         */
        val numberCount = Regex("[0-9][0-9,]+").findAll(content).count()
        if (numberCount < 30) failedRules.add("number_count < 30")

        /**
         * There are no word boundaries, so "120345" yields the year "2034".
         */
        val yearCount = Regex("(19|20)\\d{2}").findAll(content)
            .map { it.value }
            .toSet()
            .size
        if (yearCount < 3) failedRules.add("year_count < 3 distinct")

        /**
         * A URL ends at whitespace, ')' or '>', and repeated URLs count once because of the set.
         */
        val urlCount = Regex("https?://[^\\s)>]+").findAll(content)
            .map { it.value }
            .toSet()
            .size
        if (urlCount < 3) failedRules.add("url_count < 3 distinct")

        // mode 2: 사용자 rawCriteria 대조 (간이 — `Source:` 표기 줄 수)
        val sourceLineCount = content.lines().count { it.trimStart().startsWith("*Source: [") }
        if (sourceLineCount < 5) failedRules.add("source_count < 5")

        /**
         * Null here means every rule passed, which looks the same to callers as the disabled,
         * missing-directory or unreadable-file cases.
         */
        if (failedRules.isEmpty()) return null

        val message = "RawMd verification failed (attempt ${retryCount + 1}/$MAX_RETRY): ${failedRules.joinToString(", ")}"

        return VerifyFail(
            failedRules = failedRules,
            failMessage = message,
            retryCount = retryCount + 1
        )
    }

    /**
     * 가장 최근 .md 측정 결과 문자열 반환.
     *
     * 형식: "file=12345byte / table=5 / num=38 / year=4 / url=8 / source=9"
     * 실패 시 null.
     */
    fun measureActual(userId: Long?, sessionId: String): String? {
        if (userId == null) return null
        val sandboxDir = File(
            System.getProperty("user.home"),
            ".soltemex/sandbox/home/$userId/sessions/$sessionId"
        )
        if (!sandboxDir.exists()) return null
        val recentMd = sandboxDir.listFiles { f -> f.isFile && f.name.endsWith(".md", ignoreCase = true) }
            ?.maxByOrNull { it.lastModified() } ?: return null
        val content = try {
            recentMd.readText(Charsets.UTF_8)
        } catch (_: Exception) {
            return null
        }
        // Unlike the check in verify, this reports the file's byte length.
        val size = recentMd.length()
        val tableCount = countMarkdownTables(content)
        val numberCount = Regex("[0-9][0-9,]+").findAll(content).count()
        val yearCount = Regex("(19|20)\\d{2}").findAll(content).map { it.value }.toSet().size
        val urlCount = Regex("https?://[^\\s)>]+").findAll(content).map { it.value }.toSet().size
        val sourceLineCount = content.lines().count { it.trimStart().startsWith("*Source: [") }
        return "file=${size}byte / table=$tableCount / num=$numberCount / year=$yearCount / url=$urlCount / source=$sourceLineCount"
    }

    /**
     * A table is counted for each header line that starts and ends with '|' and has at least three
     * pipes, followed by a separator line; "| a | b |" then "|---|---|" counts 1.
     */
    private fun countMarkdownTables(content: String): Int {
        val lines = content.lines()
        var tableCount = 0
        // The loop stops one line early so that lines[i + 1] always exists; empty content gives
        // one line and a count of 0.
        for (i in 0 until lines.size - 1) {
            val header = lines[i].trim()
            val separator = lines[i + 1].trim()
            if (header.startsWith("|") && header.endsWith("|")) {
                val colCount = header.count { it == '|' }
                if (colCount >= 3 && separator.startsWith("|")) {
                    if (separator.matches(Regex("^\\|[\\s:|-]+\\|.*$"))) {
                        tableCount++
                    }
                }
            }
        }
        return tableCount
    }
}
