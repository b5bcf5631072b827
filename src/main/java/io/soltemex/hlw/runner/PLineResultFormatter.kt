/*
 * Turns a P-Line run result into a markdown chat reply in Korean, English or Japanese. The format
 * method appends sections in a fixed order to one StringBuilder: a summary line, a fenced per-step
 * list, output values from outputJson, filtered stdout, stderr on failure, and created file paths.
 * Each section after the summary is written only when its source data is present and non-empty, so
 * a successful run with nothing else yields a single line.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * P-Line 실행 결과를 채팅 응답 텍스트로 포맷
 *
 * PythonRunner.PLineResult → 마크다운 텍스트
 */
object PLineResultFormatter {

    fun format(
        result: PythonRunner.PLineResult,
        workflowName: String,
        lang: String = "ko"
    ): String {
        // Index into each t() triple: a lang starting with "ko" picks 0 and one starting with "ja"
        // picks 2; all others fall back to English at 1, so "ko-KR" gives Korean and "fr" gives
        // English.
        val l = if (lang.startsWith("ko")) 0 else if (lang.startsWith("ja")) 2 else 1
        fun t(ko: String, en: String, ja: String) = listOf(ko, en, ja)[l]

        val sb = StringBuilder()

        // ── 요약 (LLM 통합 명시) ──
        val llmCount = result.llmDecisions.size + result.llmGenerations.size
        val llmInfo = t("LLM ${llmCount}회", "LLM ×$llmCount", "LLM ${llmCount}回")
        // Only the success line shows the LLM call count; the failure line shows the exit code in
        // its place.
        if (result.exitCode == 0) {
            sb.appendLine("${t("워크플로우 '$workflowName' 실행 완료", "Workflow '$workflowName' finished", "ワークフロー '$workflowName' 実行完了")} (${result.durationMs}ms, $llmInfo)")
        } else {
            sb.appendLine("${t("워크플로우 '$workflowName' 실행 실패", "Workflow '$workflowName' failed", "ワークフロー '$workflowName' 実行失敗")} (exit=${result.exitCode}, ${result.durationMs}ms)")
        }

        // ── 노드별 상세 ──
        if (result.steps.isNotEmpty()) {
            sb.appendLine()
            val successCount = result.steps.count { it.status == "success" }
            val failCount = result.steps.count { it.status == "fail" }
            sb.appendLine("**${t("노드 실행 상세", "Node results", "ノード実行の詳細")}** (${result.steps.size}${t("개", "", "件")}):")
            sb.appendLine("```")
            // A step is treated as a decision step when its detail text contains any decision's
            // choice string; a null detail never matches.
            for (step in result.steps) {
                // LLM 자연어 노드 판별 — decisions 또는 generations에서 매칭
                val isLlmDecide = result.llmDecisions.any { d ->
                    step.detail?.contains(d.choice) == true
                }
                // A step is treated as a generation step when any word of its name longer than one
                // character appears in a generation's instruction, ignoring case, so "Write
                // summary" matches the instruction "write the summary".
                val isLlmGenerate = result.llmGenerations.any { g ->
                    step.name.lowercase().split(" ").any { word ->
                        word.length > 1 && g.instruction.lowercase().contains(word)
                    }
                }
                val isLlmStep = isLlmDecide || isLlmGenerate
                // The failure mark takes priority over the LLM mark; any status other than success
                // or fail gets the hollow circle.
                val icon = when {
                    step.status == "fail" -> "✗"
                    isLlmStep && step.status == "success" -> "🤖"
                    step.status == "success" -> "✓"
                    else -> "○"
                }
                // Zero or negative durations are left out of the line.
                val dur = if (step.durationMs > 0) " ${step.durationMs}ms" else ""
                val detail = step.detail?.let { " — $it" } ?: ""
                sb.appendLine("$icon ${step.name}$dur$detail")
            }
            sb.appendLine("```")
        }

        // ── 산출물 (outputJson 기반) ──
        result.outputJson?.let { output ->
            // _steps 제외한 데이터 키
            val dataKeys = output.keys.filter { it != "_steps" }
            if (dataKeys.isNotEmpty()) {
                sb.appendLine()
                sb.appendLine(t("**결과:**", "**Result:**", "**結果:**"))
                for (key in dataKeys) {
                    val value: JsonElement? = output[key]
                    // String primitives are printed without JSON quotes; numbers, booleans, arrays
                    // and objects use their JSON text.
                    val text = if (value is JsonPrimitive && value.isString) {
                        value.content
                    } else {
                        // Null values are skipped entirely, so that key gets no line.
                        if (value is JsonNull || value.toString() == "null") continue
                        value.toString()
                    }
                    // 긴 텍스트는 코드블록 안에
                    if (text.length > 200) {
                        // Values longer than 200 characters go into a code block without their key
                        // name and are cut to the first 4000 characters.
                        sb.appendLine("```")
                        sb.appendLine(text.take(4000))
                        sb.appendLine("```")
                    } else {
                        sb.appendLine("- **$key**: $text")
                    }
                }
            }
        }

        // ── stdout (마지막 출력 — 내부 메타데이터 제외) ──
        if (result.stdout.isNotBlank()) {
            // Removes marker lines and JSON lines holding "_steps"; other JSON lines are kept.
            // Only the last 3000 characters are shown.
            val cleanStdout = result.stdout.lines()
                .filter { !it.startsWith("[PLINE_STEP]") }
                .filter { !it.startsWith("[PLINE_LLM_DECIDE]") }
                .filter { !it.startsWith("[PLINE_LLM_GENERATE]") }
                .filter { !it.trimStart().startsWith("{") || !it.contains("\"_steps\"") }
                .joinToString("\n").trim()
            if (cleanStdout.isNotBlank()) {
                sb.appendLine()
                sb.appendLine(cleanStdout.takeLast(3000))
            }
        }

        // ── stderr (에러 있을 때) ──
        if (result.exitCode != 0 && result.stderr.isNotBlank()) {
            sb.appendLine()
            sb.appendLine(t("오류:", "Error:", "エラー:"))
            sb.appendLine("```")
            // Only the last 1000 characters of stderr are kept.
            sb.appendLine(result.stderr.takeLast(1000))
            sb.appendLine("```")
        }

        // ── 산출물 파일 ──
        if (result.artifacts.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine(t("생성 파일:", "Files created:", "作成ファイル:"))
            for (artifact in result.artifacts) {
                sb.appendLine("- $artifact")
            }
        }

        return sb.toString()
    }
}
