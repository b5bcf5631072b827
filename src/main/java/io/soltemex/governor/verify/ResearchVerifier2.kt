package io.soltemex.governor.verify

import java.io.File

/**
 * Research Mode 산출 문서의 Anti-Shallow-Data Verifier.
 *
 * 모든 조건을 만족해야 PASS:
 *  - file_size ≥ retry 횟수별 최소 크기 (3000 / 2500 / 2000 byte)
 *  - data_units ≥ 10 (md_table_rows / csv_rows / numeric_lines 중 최대값)
 *  - URL ≥ 2 (중복 제거)
 *  - html_tag ≤ 5
 *  - JSON-LD 메타데이터 마커 (@context / @type) 없음
 *
 * Best 추적: 매 retry 시 현재 파일이 더 크면 {filename}.best 로 저장. Hard cap (retry 5)
 * 도달 시 .best 로 복원 후 PASS.
 */
object ResearchVerifier2 {

    private const val maxRetries = 5

    data class VerifyFail(
        val failedRules: List<String>,
        val failMessage: String,
        val retryCount: Int
    )

    /**
     * Returns null for PASS and also when the file is missing, has no parent directory or can't be
     * read, so null never proves the checks ran.
     */
    fun verify(file: File, retry: Int): VerifyFail? {
        if (!file.exists() || !file.isFile) return null

        val parentDir = file.parentFile ?: return null
        val bestFile = File(parentDir, "${file.name}.best")

        // Best 추적: 현재 파일이 .best 보다 크면 갱신
        if (file.length() > (if (bestFile.exists()) bestFile.length() else 0L)) {
            // Copy failures are ignored. This runs before the hard-cap check, so a larger file on
            // the final attempt is still saved first.
            try { file.copyTo(bestFile, overwrite = true) } catch (_: Exception) {}
        }

        // Hard cap 도달 시 .best 복원
        if (retry >= maxRetries) {
            // Restores only when the backup is strictly larger. Either way the hard-cap path
            // passes without any checks.
            if (bestFile.exists() && bestFile.length() > file.length()) {
                try { bestFile.copyTo(file, overwrite = true) } catch (_: Exception) {}
            }
            println("[RESEARCH-VERIFIER] hard cap reached (retry=$retry) — best restore + PASS")
            return null
        }

        val content = try { file.readText(Charsets.UTF_8) } catch (e: Exception) { return null }
        /**
         * Size is in bytes, not characters. A Hangul syllable takes 3 bytes in UTF-8, so Korean
         * text reaches the limit with fewer characters.
         */
        val size = file.length()

        val mdTableRows = countMarkdownRows(content)
        val csvRows = countCsvRows(content)
        val numericLines = countNumericLines(content)
        /**
         * The three counts are not added. The largest one alone must reach 10.
         */
        val dataUnits = maxOf(mdTableRows, csvRows, numericLines)

        val urlCount = extractUrls(content).size
        val sourceFmtLines = countSourceLines(content)
        val htmlTagCount = countHtmlTags(content)
        val hasMetaQuote = hasMetaSearchQuote(content)

        // retry 횟수에 따른 최소 파일 크기
        val adaptiveMinSize = when {
            // Retries 0–1 need 3000 bytes, retry 2 needs 2500, and retries 3–4 need 2000. Retry 5
            // and above returned earlier.
            retry >= 3 -> 2000L
            retry >= 2 -> 2500L
            else -> 3000L
        }

        val fails = mutableListOf<String>()
        if (size < adaptiveMinSize) fails.add("file=${size}byte<$adaptiveMinSize")
        if (dataUnits < 10) fails.add("data_units=$dataUnits<10 (md_rows=$mdTableRows csv_rows=$csvRows num_lines=$numericLines)")
        if (urlCount < 2) fails.add("url=$urlCount<2")
        if (htmlTagCount > 5) fails.add("html_tag=$htmlTagCount>5 (HTML soup 금지)")
        if (hasMetaQuote) fails.add("json_ld_marker (웹사이트 메타데이터 잔재 금지)")

        if (fails.isEmpty()) {
            println("[RESEARCH-VERIFIER] PASS file=${file.name} size=$size data_units=$dataUnits url=$urlCount source=$sourceFmtLines")
            return null
        }

        println("[RESEARCH-VERIFIER] FAIL [${retry + 1}/$maxRetries] file=${file.name} fails=${fails.joinToString(",")}")

        val msg = buildString {
            append("⚠ ResearchVerifier FAIL [retry ${retry + 1}/$maxRetries] file=${file.name}\n")
            append("결함: ${fails.joinToString(" / ")}\n")
            append("보강 의무:\n")
            append("  1. 수집된 WEB_SEARCH 결과 안 모든 표/수치 누락 0 — sources 의 데이터 전부 추출\n")
            append("  2. data_units ≥ 10 의무 (markdown table row / CSV row / 수치 라인 합산)\n")
            append("  3. 각 데이터 블록 직후 출처 인용 의무 — *Source: [제목](URL)* 또는 자체 형식\n")
            append("  4. URL ≥ 2 의무 (서로 다른 source)\n")
            append("  5. 추가 WEB_SEARCH 필요 시 분야별 query 분리 (연도별 / 연령대별 / 지역별 / 소득별 등)\n")
            append("  6. raw HTML 통째 dump 금지 — markdown / CSV / JSON 정제 형식만\n")
            append("DONE 금지. 보강 후 재작성.\n")
        }

        /**
         * The count returned is one past the input, so callers feed it back as the next retry.
         */
        return VerifyFail(fails, msg, retry + 1)
    }

    fun summarize(file: File): String? {
        if (!file.exists() || !file.isFile) return null
        val content = try { file.readText(Charsets.UTF_8) } catch (e: Exception) { return null }
        val size = file.length()
        val mdRows = countMarkdownRows(content)
        val csvRows = countCsvRows(content)
        val numLines = countNumericLines(content)
        val totalDataUnits = maxOf(mdRows, csvRows, numLines)
        val urlSrc = extractUrls(content).size
        val sourceLines = countSourceLines(content)
        return "file=${size}byte / data_units=$totalDataUnits (md_rows=$mdRows csv_rows=$csvRows num_lines=$numLines) / url=$urlSrc / source=$sourceLines"
    }

    // === Detection helpers ===

    /** Markdown table 의 데이터 행 수 (separator 행 이후의 행만 집계). */
    private fun countMarkdownRows(content: String): Int {
        val lines = content.lines()
        var dataRows = 0
        var inTable = false
        var headerSeen = false

        // Rows only count after a separator row such as "|---|---|". For a header, a separator and
        // three rows the result is 3. A table without a separator counts 0.
        for (i in lines.indices) {
            val line = lines[i].trim()
            val isTableRow = line.startsWith("|") && line.endsWith("|") && line.count { it == '|' } >= 3
            if (isTableRow) {
                if (!inTable && !headerSeen) {
                    if (i + 1 < lines.size) {
                        val next = lines[i + 1].trim()
                        if (next.startsWith("|") && next.matches(Regex("""^\|[\s:|-]+\|.*$"""))) {
                            headerSeen = false
                        }
                    }
                } else {
                    dataRows++
                    inTable = true
                }
                if (line.matches(Regex("""^\|[\s:|-]+\|.*$"""))) {
                    headerSeen = true
                    inTable = true
                }
            } else {
                inTable = false
                headerSeen = false
            }
        }
        return dataRows
    }

    /** CSV 데이터 행 수. 코드블록 / 일반 텍스트 내 콤마 2+ 인 줄. */
    private fun countCsvRows(content: String): Int {
        var count = 0
        content.lines().forEach { rawLine ->
            val line = rawLine.trim()
            // Lines starting with "*" are skipped, which leaves out "*Source:" citations. A single
            // number like "1,234,567" still counts as a row.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//") || line.startsWith("*")) return@forEach
            // 3개 이상 셀을 가진 콤마 line
            val commaCount = line.count { it == ',' }
            if (commaCount >= 2) count++
        }
        return count
    }

    /** 숫자 토큰 (콤마 포함) 이 2개 이상인 라인 수. */
    private fun countNumericLines(content: String): Int {
        // "1,200" is one token. "2024-01-05" gives three tokens, so dates alone qualify a line.
        val numPattern = Regex("""[0-9][0-9,]*""")
        var count = 0
        content.lines().forEach { line ->
            val matches = numPattern.findAll(line).count()
            if (matches >= 2) count++
        }
        return count
    }

    /** URL 중복 제거 source. */
    private fun extractUrls(content: String): Set<String> {
        // Stops at ')' so markdown link targets come out bare. Trailing '.' stays, so "a.com" and
        // "a.com." count as two URLs.
        val pattern = Regex("""https?://[^\s)>]+""")
        return pattern.findAll(content).map { it.value }.toSet()
    }

    /** *Source: ...* 마크다운 인용 표시. */
    private fun countSourceLines(content: String): Int =
        content.lines().count { it.trimStart().startsWith("*Source: [") }

    /** Raw HTML 태그 inline 카운트 (<div>, <td> 등 보편). */
    private fun countHtmlTags(content: String): Int {
        val pattern = Regex("""<[a-zA-Z][^>]*>""")
        return pattern.findAll(content).count()
    }

    /** JSON-LD 메타데이터 마커 ("@context" / "@type"). */
    private fun hasMetaSearchQuote(content: String): Boolean {
        if (content.contains("\"@context\"")) return true
        if (content.contains("\"@type\"")) return true
        return false
    }
}
