package io.soltemex.governor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

internal object FinalAnswerTidy {

    /** 후보 줄을 1부터 매긴 번호와 함께 한 줄씩 나열한다. */
    fun numbered(text: String): String {
        val lines = text.lines()
        // Shown 1-based to match the line numbers the judgment uses.
        return candidates(text).joinToString("\n") { n -> "${n + 1}: ${lines[n]}" }
    }

    /**
     * 정리 결과. [text] 는 최종 텍스트, [deleted] 는 삭제된 줄 수, [keptForNumbers] 는 번호 보존 때문에
     * 삭제가 거부된 줄 수, [edited] 는 적용된 편집 수.
     */
    data class Result(
        val text: String,
        val deleted: Int,
        val keptForNumbers: Int,
        val edited: Int,
    )

    /**
     * [judgment] (판정 JSON: `{"delete":[번호],"edit":[{"line","text"}]}`) 을 원문
     * [text] 에 적용해 [Result] 를 돌려준다. 편집은 숫자가 그대로인 교정만, 삭제는 그 줄의 번호가 모두
     * 다른 줄에 살아 남는 것만 받아들인다. 판정이 깨져 있거나 결과가 비어 있으면 `null`.
     */
    fun apply(text: String, judgment: String): Result? {
        val obj: JsonObject = try {
            // Slices from the first '{' to the last '}' so prose around the JSON is ignored; a
            // missing brace makes substring throw, giving null.
            val start = judgment.indexOf('{')
            val end = judgment.lastIndexOf('}')
            Json.parseToJsonElement(judgment.substring(start, end + 1)).jsonObject
        } catch (e: Exception) {
            return null
        }

        val lines = text.lines()
        val candidates = candidates(text).toSet()

        // 편집 — 후보 줄이면서 줄의 숫자가 보존된 것만
        val edits = (obj["edit"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val n = (o["line"] as? JsonPrimitive)?.intOrNull?.let { it - 1 } ?: return@mapNotNull null
            val replacement = (o["text"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // Only candidate indices pass, which also keeps lines[n] in range. Digits are compared
            // as one string: "1,200원" and "1200 원" both give "1200".
            if (n in candidates && replacement.isNotBlank() && digits(replacement) == digits(lines[n])) {
                n to replacement
            } else null
        }.toMap()
        val edited = lines.mapIndexed { n, line -> edits[n] ?: line }

        // 삭제 — 후보 줄 중 번호가 모두 남은 줄에 살아 남는 것만
        val wantedDelete = (obj["delete"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.intOrNull?.let { i -> i - 1 } }
            .filter { it in candidates }.toSet()
        /**
         * Numbers from every requested deletion are excluded, even refused ones, so a number found
         * only in two deleted lines keeps both.
         */
        val keptByOthers = numbers(edited.filterIndexed { n, _ -> n !in wantedDelete }.joinToString("\n")).toSet()
        /**
         * A line with no numbers is always deletable.
         */
        val safeDelete = wantedDelete.filter { n -> numbers(edited[n]).all { it in keptByOthers } }.toSet()

        var out = edited.filterIndexed { n, _ -> n !in safeDelete }.joinToString("\n")
        out = out.replace(Regex("\\n{3,}"), "\n\n").trim()
        if (out.isBlank()) return null

        return Result(
            text = out,
            deleted = safeDelete.size,
            keptForNumbers = wantedDelete.size - safeDelete.size,
            edited = edits.size,
        )
    }

    /** 서술 줄 번호. 표/제목/코드펜스/이미지·링크 줄, 그리고 비어 있는 줄을 제외한다. */
    fun candidates(text: String): List<Int> {
        val lines = text.lines()
        var inFence = false
        return lines.indices.filter { n ->
            val t = lines[n].trimStart()
            if (t.startsWith("```")) { inFence = !inFence; return@filter false }
            if (inFence) return@filter false
            t.isNotBlank() && !t.startsWith("|") && !t.startsWith("#") && !t.contains("](")
        }
    }

    private fun digits(s: String): String = s.filter { it.isDigit() }

    private fun numbers(s: String): List<String> =
        Regex("\\d[\\d,.]*").findAll(s).map { it.value }.toList()
}
