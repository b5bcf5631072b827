/*
 * Builds a markdown report from a RunResult and a workflow name, appending sections in a fixed
 * order: header, node list, outputs, filtered log, error and created files. Each section is
 * skipped when its source data is empty, blank or absent. Every label goes through localize, using
 * an index taken from the prefix of lang. A successful node gets the LLM icon when its detail
 * contains an error pattern or its name shares a word with a name hint.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * ReportFormatter — structured → markdown report.
 */
object ReportFormatter {

    /**
     * Convert structured `RunResult` to a human-readable markdown report.
     *
     * @param lang "ko" / "en" / "ja" (default "ko")
     */
    fun toMarkdown(result: RunResult, workflowName: String, lang: String = "ko"): String = buildString {
        // Any lang not starting with "ko" or "ja" falls back to English, so "fr" gives index 1;
        // the index must stay within 0..2 because localize reads a three-element list.
        val li = if (lang.startsWith("ko")) 0 else if (lang.startsWith("ja")) 2 else 1
            // 0=ko 1=en 2=ja
        val llmCount = result.errorPatterns.size + result.nameHints.size
        val llmLabel = localize(li, "LLM ${llmCount}회", "LLM ×${llmCount}", "LLM ${llmCount}回")

        // Header — with LLM inference count
        if (result.exitCode == 0) {
            append(localize(li, "워크플로우 '$workflowName' 실행 완료", "Workflow '$workflowName' finished", "ワークフロー '$workflowName' 実行完了"))
            append(" (${result.durationMs}ms, $llmLabel)")
            appendLine()
        } else {
            append(localize(li, "워크플로우 '$workflowName' 실행 실패", "Workflow '$workflowName' failed", "ワークフロー '$workflowName' 実行失敗"))
            // The failure header shows the exit code in place of the LLM count.
            append(" (exit=${result.exitCode}, ${result.durationMs}ms)")
            appendLine()
        }

        // Node execution details
        if (result.nodeResults.isNotEmpty()) {
            appendLine()
            val successCount = result.nodeResults.count { it.status == "success" }
            val failCount = result.nodeResults.count { it.status == "fail" }
            appendLine(localize(li, "**노드 실행 상세** (${result.nodeResults.size}개):", "**Node results** (${result.nodeResults.size}):", "**ノード実行の詳細** (${result.nodeResults.size}件):"))
            appendLine("```")
            for (nr in result.nodeResults) {
                // A pattern matches by plain substring of the detail; a node with null detail
                // never matches a pattern.
                val matchedPattern = result.errorPatterns.any { ep ->
                    nr.detail?.contains(ep.pattern) == true
                }
                // Names split on single spaces, and tokens of one character are ignored, so "Fetch
                // data" yields "fetch" and "data", and a hint named "fetchUsers" matches through
                // "fetch".
                val nameTokens = nr.name.lowercase().split(" ")
                val matchedName = result.nameHints.any { nh ->
                    nameTokens.any { t -> t.length > 1 && nh.name.lowercase().contains(t) }
                }
                val isFix = matchedPattern || matchedName

                // Fail is checked first, so a failed node never shows the fix icon; any status
                // other than success or fail gets the hollow circle.
                val icon = when {
                    nr.status == "fail" -> "✗"
                    isFix && nr.status == "success" -> "🤖"
                    nr.status == "success" -> "✓"
                    else -> "○"
                }
                // A zero or negative duration is left out of the line.
                val dur = if (nr.durationMs > 0) " ${nr.durationMs}ms" else ""
                val detail = nr.detail?.let { " — $it" } ?: ""
                appendLine("$icon ${nr.name}$dur$detail")
            }
            appendLine("```")
        }

        // Outputs
        val outputs = result.outputs
        if (outputs != null) {
            val visibleKeys = outputs.keys.filter { it != "_steps" }
            if (visibleKeys.isNotEmpty()) {
                appendLine()
                appendLine(localize(li, "**결과:**", "**Result:**", "**結果:**"))
                for (key in visibleKeys) {
                    val value = outputs[key]
                    val textValue = when {
                        value is JsonPrimitive && value.isString -> value.content
                        // The continue drops the entry entirely for JsonNull and for any value
                        // that prints as "null", including a missing key.
                        value is JsonNull || value.toString() == "null" -> continue
                        else -> value.toString()
                    }
                    // Values over 200 characters go into a code block without their key, cut to
                    // the first 4000 characters.
                    if (textValue.length > 200) {
                        appendLine("```")
                        appendLine(textValue.take(4000))
                        appendLine("```")
                    } else {
                        appendLine("- **$key**: $textValue")
                    }
                }
            }
        }

        // Raw log — filtered (remove structured protocol lines)
        if (result.log.isNotBlank()) {
            // Protocol-prefixed lines and JSON-looking lines containing "_steps" are removed, and
            // only the last 3000 characters are kept.
            val cleanLog = result.log.lines()
                .filter { !it.startsWith("[PLINE_STEP]") }
                .filter { !it.startsWith("[PLINE_LLM_DECIDE]") }
                .filter { !it.startsWith("[PLINE_LLM_GENERATE]") }
                .filter { !it.trimStart().startsWith("{") || !it.contains("\"_steps\"") } // large JSON outputs
                .joinToString("\n").trim()
            if (cleanLog.isNotBlank()) {
                appendLine()
                appendLine(cleanLog.takeLast(3000))
            }
        }

        // Error
        if (result.exitCode != 0 && result.error.isNotBlank()) {
            appendLine()
            appendLine(localize(li, "오류:", "Error:", "エラー:"))
            appendLine("```")
            appendLine(result.error.takeLast(1000))
            appendLine("```")
        }

        // Files created
        if (result.filesCreated.isNotEmpty()) {
            appendLine()
            appendLine(localize(li, "생성 파일:", "Files created:", "作成ファイル:"))
            for (path in result.filesCreated) appendLine("- $path")
        }
    }

    /**
     * An index outside 0..2 throws; toMarkdown only ever passes 0, 1 or 2.
     */
    private fun localize(li: Int, ko: String, en: String, ja: String): String = listOf(ko, en, ja)[li]
}
