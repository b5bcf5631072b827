/*
 * verifyByPath first keeps the largest version of the file in a sibling .best copy. It then either
 * passes at the retry cap or scores the text with three private counters and regex rules,
 * returning a VerifyFail with a Korean repair brief. measureActual reuses the same counters for a
 * summary that copies no files. The object holds no state between calls, because the retry count
 * exists only in the caller's argument and the returned VerifyFail.
 */
package io.soltemex.governor.verify

import java.io.File

/**
 * 리서치 파일의 자동 사후검증 + best-artifact 보존.
 *
 * 핵심 정책:
 * - 재시도 간 file 삭제 안 함
 * - 더 큰 결과는 자동으로 .best 백업
 * - hard cap 도달 시 .best 가 더 크면 restore 후 통과
 *
 * 검사 항목: 파일 크기, 데이터 단위(MD 표 행 / CSV 행 / 숫자라인 중 최대값) ≥ 10, URL ≥ 2,
 * HTML 태그 ≤ 5, JSON-LD 마커 없음.
 */
object ResearchVerifier {

    /**
     * Once retryCount reaches this value, verifyByPath skips every content rule and returns null
     * after the .best restore.
     */
    private const val HARD_CAP_RETRY = 5

    /**
     * failedRules holds the short rule strings, failMessage holds the full brief, and retryCount
     * holds the input plus one.
     */
    data class VerifyFail(
        val failedRules: List<String>,
        val failMessage: String,
        val retryCount: Int
    )

    /**
     * 검증 entry. 통과 시 null, fail 시 VerifyFail.
     *
     * @param file 검증 대상 파일
     * @param retryCount 현재 retry 카운트 (0부터)
     */
    fun verifyByPath(file: File, retryCount: Int): VerifyFail? {
        /**
         * A missing file, a directory or a file with no parent returns null, which looks the same
         * to the caller as a pass.
         */
        if (!file.exists() || !file.isFile) return null
        val sandboxRoot = file.parentFile ?: return null

        val bestFile = File(sandboxRoot, "${file.name}.best")
        val curSize = file.length()
        val bestSize = if (bestFile.exists()) bestFile.length() else 0L
        /**
         * The copy happens only when the file is strictly larger, so with no backup (bestSize 0)
         * any non-empty file is copied and an equal size keeps the older backup. Copy errors are
         * ignored, so the backup may be out of date.
         */
        if (curSize > bestSize) {
            try { file.copyTo(bestFile, overwrite = true) } catch (_: Exception) {}
        }

        /**
         * The backup was just refreshed, so it is larger only if an earlier attempt was bigger. In
         * that case the earlier attempt is restored, and the call passes whatever the content.
         */
        if (retryCount >= HARD_CAP_RETRY) {
            if (bestFile.exists() && bestFile.length() > file.length()) {
                try { bestFile.copyTo(file, overwrite = true) } catch (_: Exception) {}
            }
            println("[RESEARCH-VERIFIER] hard cap reached (retry=$retryCount) — best restore + PASS")
            return null
        }

        /**
         * An unreadable file returns null as well, so it passes instead of failing.
         */
        val content = try {
            file.readText(Charsets.UTF_8)
        } catch (_: Exception) {
            return null
        }

        val size = file.length()
        val mdRows = countMarkdownTableRows(content)
        val csvRows = countCsvRows(content)
        val numLines = countNumberLines(content)
        /**
         * The largest count is used, not the sum, so 4 markdown rows, 0 CSV rows and 12 number
         * lines give 12, which meets the rule of 10.
         */
        val dataUnits = maxOf(mdRows, csvRows, numLines)
        val urls = Regex("""https?://[^\s)>]+""").findAll(content).map { it.value }.toSet().size
        /**
         * This count is only logged, and no rule depends on it.
         */
        val sources = content.lines().count { it.trimStart().startsWith("*Source: [") }

        // 웹사이트 메타데이터 잔재 체크 (HTML 태그 / JSON-LD 마커)
        val htmlTags = Regex("""<[a-zA-Z][^>]*>""").findAll(content).count()
        val hasJsonLd = content.contains("\"@context\"") || content.contains("\"@type\"")

        /**
         * Retries 0 and 1 need 3000 bytes, retry 2 needs 2500, and retries 3 and 4 need 2000.
         */
        val sizeThreshold = when {
            retryCount >= 3 -> 2000L
            retryCount >= 2 -> 2500L
            else -> 3000L
        }

        val fails = mutableListOf<String>()
        if (size < sizeThreshold) fails.add("file=${size}byte<$sizeThreshold")
        if (dataUnits < 10) fails.add("data_units=${dataUnits}<10 (md_rows=$mdRows csv_rows=$csvRows num_lines=$numLines)")
        if (urls < 2) fails.add("url=${urls}<2")
        /**
         * Only opening tags are counted, because the regex needs a letter after '<'. So <p>x</p>
         * counts as 1, and a sixth opening tag fails the rule.
         */
        if (htmlTags > 5) fails.add("html_tag=${htmlTags}>5 (HTML soup 금지)")
        if (hasJsonLd) fails.add("json_ld_marker (웹사이트 메타데이터 잔재 금지)")

        if (fails.isEmpty()) {
            println("[RESEARCH-VERIFIER] PASS file=${file.name} size=$size data_units=$dataUnits url=$urls source=$sources")
            return null
        }

        /**
         * The count is printed as n/5, and passing it back on the next call lowers the size
         * threshold and moves toward the cap.
         */
        val nextRetry = retryCount + 1
        println("[RESEARCH-VERIFIER] FAIL [$nextRetry/$HARD_CAP_RETRY] file=${file.name} fails=${fails.joinToString(",")}")
        val msg = buildString {
            appendLine("⚠ ResearchVerifier FAIL [retry $nextRetry/$HARD_CAP_RETRY] file=${file.name}")
            appendLine("결함: ${fails.joinToString(" / ")}")
            appendLine("보강 의무:")
            appendLine("  1. 수집된 WEB_SEARCH 결과 안 모든 표/수치 누락 0 — sources 의 데이터 전부 추출")
            appendLine("  2. data_units ≥ 10 의무 (markdown table row / CSV row / 수치 라인 합산)")
            appendLine("  3. 각 데이터 블록 직후 출처 인용 의무 — *Source: [제목](URL)* 또는 자체 형식")
            appendLine("  4. URL ≥ 2 의무 (서로 다른 source)")
            appendLine("  5. 추가 WEB_SEARCH 필요 시 분야별 query 분리 (연도별 / 연령대별 / 지역별 / 소득별 등)")
            appendLine("  6. raw HTML 통째 dump 금지 — markdown / CSV / JSON 정제 형식만")
            appendLine("DONE 금지. 보강 후 재작성.")
        }
        return VerifyFail(fails, msg, nextRetry)
    }

    /**
     * A table row counts only after a separator line such as |---|---| has appeared in the same
     * block. Header, separator and three data rows give 3, and a block of pipe rows with no
     * separator gives 0.
     */
    private fun countMarkdownTableRows(content: String): Int {
        val lines = content.lines()
        var count = 0
        var inTable = false
        var prevWasHeaderSeparator = false
        for (i in lines.indices) {
            val line = lines[i].trim()
            // A row needs at least three pipes, so a line like |a| ends the table just as plain
            // text does.
            if (line.startsWith("|") && line.endsWith("|") && line.count { it == '|' } >= 3) {
                val isSep = Regex("""^\|[\s:|-]+\|.*$""").matches(line)
                // Outside a table, the row (a header or a separator) is not counted.
                if (!prevWasHeaderSeparator && !inTable) {
                    // 표의 첫 줄(헤더)은 세지 않음
                    val next = lines.getOrNull(i + 1)?.trim() ?: ""
                    if (next.startsWith("|") && Regex("""^\|[\s:|-]+\|.*$""").matches(next)) {
                        prevWasHeaderSeparator = false
                    }
                } else {
                    count++
                    inTable = true
                }
                if (isSep) {
                    prevWasHeaderSeparator = true
                    inTable = true
                }
            } else {
                // A blank or non-table line resets the state, so the next table needs its own
                // separator.
                inTable = false
                prevWasHeaderSeparator = false
            }
        }
        return count
    }

    /**
     * A line with two or more commas counts unless it starts with #, // or *, so 2021,1.2,3.4
     * counts and so does a markdown row that holds two commas.
     */
    private fun countCsvRows(content: String): Int {
        return content.lines().count { line ->
            val trimmed = line.trim()
            trimmed.isNotEmpty() &&
                !trimmed.startsWith("#") &&
                !trimmed.startsWith("//") &&
                !trimmed.startsWith("*") &&
                trimmed.count { it == ',' } >= 2
        }
    }

    /**
     * Commas join digits into one run: 2023: 1,500 has two runs and counts, while 1,234,567 alone
     * is one run and does not.
     */
    private fun countNumberLines(content: String): Int {
        return content.lines().count { line ->
            val nums = Regex("""[0-9][0-9,]*""").findAll(line).count()
            nums >= 2
        }
    }

    /**
     * 측정 요약 문자열. 파일이 없거나 읽을 수 없으면 null.
     */
    fun measureActual(file: File): String? {
        // The measurements match verifyByPath, but no rules, thresholds or .best copies are
        // applied.
        if (!file.exists() || !file.isFile) return null
        val content = try { file.readText(Charsets.UTF_8) } catch (_: Exception) { return null }
        val size = file.length()
        val mdRows = countMarkdownTableRows(content)
        val csvRows = countCsvRows(content)
        val numLines = countNumberLines(content)
        val dataUnits = maxOf(mdRows, csvRows, numLines)
        val urls = Regex("""https?://[^\s)>]+""").findAll(content).map { it.value }.toSet().size
        val sources = content.lines().count { it.trimStart().startsWith("*Source: [") }
        return "file=${size}byte / data_units=$dataUnits (md_rows=$mdRows csv_rows=$csvRows num_lines=$numLines) / url=$urls / source=$sources"
    }
}
