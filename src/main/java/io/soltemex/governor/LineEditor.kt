package io.soltemex.governor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * LineEditor — 验证层内的逐行编辑引擎
 *
 * 接收一段正文和 LLM 返回的编辑指令 JSON，验证后应用到文本上。
 * 任何越界、非法输出、数字变更都会被拒绝。
 */
object LineEditor {

    data class Result(
        val text: String,
        val deleted: Int,
        val keptForNumbers: Int,
        val edited: Int,
    )

    /**
     * 标注文本的可编辑行（跳过表格和标题），返回 "行号: 内容" 描述串
     */
    fun describeEditableLines(text: String): String {
        val lines = text.lines()
        return editableLines(text).joinToString("\n") { idx ->
            "${idx + 1}: ${lines[idx].take(500)}"
        }
    }

    /**
     * 应用 LLM 返回的编辑指令到正文上。
     * 返回 null 表示应用失败。
     */
    fun applyEdits(text: String, response: String): Result? {
        val json = try {
            // Takes the text from the first '{' to the last '}' so prose or fences around the JSON
            // are ignored. With no brace, substring throws and the method returns null.
            val start = response.indexOf('{')
            val end = response.lastIndexOf('}')
            Json.parseToJsonElement(response.substring(start, end + 1)).jsonObject
        } catch (e: Exception) {
            return null
        }

        val lines = text.lines().toMutableList()
        val editable = editableLines(text).toSet()
        val editedIndices = mutableSetOf<Int>()

        // 1. 先应用替换
        val editArr = json["edit"] as? JsonArray ?: JsonArray(emptyList())
        for (el in editArr) {
            val obj = el as? JsonObject ?: continue
            // Line numbers are 1-based, matching describeEditableLines.
            val lineNum = (obj["line"] as? JsonPrimitive)?.intOrNull ?: continue
            val idx = lineNum - 1
            val newText = (obj["text"] as? JsonPrimitive)?.contentOrNull ?: continue
            if (idx !in editable || newText.isBlank()) continue

            // 验证：数字必须与原文一致（不允许改数值）
            if (digitsOnly(newText) != digitsOnly(lines[idx])) continue

            lines[idx] = newText
            editedIndices.add(idx)
        }

        // 2. 再处理删除：对每个要删的行，验证其数字在应用替换后是否在余下文本中有备份
        val deleteArr = json["delete"] as? JsonArray ?: JsonArray(emptyList())
        val rawDeleteIndices = deleteArr.mapNotNull { el ->
            ((el as? JsonPrimitive)?.intOrNull)?.minus(1)
        }.filter { it in editable }.toSet()

        var delCount = 0
        var keptForNumbers = 0
        // Backup numbers come from lines left after the edits and after all requested deletions.
        // So two deleted lines sharing a number do not vouch for each other.
        val remainingText = lines.filterIndexed { i, _ -> i !in rawDeleteIndices }
        val remainingNums = extractNumbers(remainingText.joinToString("\n")).toSet()
        for (idx in rawDeleteIndices) {
            val lineNums = extractNumbers(lines[idx])
            // A line with no numbers is always removable.
            val removable = lineNums.all { it in remainingNums }
            if (removable) delCount++ else keptForNumbers++
        }

        // 应用真正可删除的行
        val removableIndices = rawDeleteIndices.filterIndexed { _, idx ->
            val lineNums = extractNumbers(lines[idx])
            lineNums.all { it in remainingNums }
        }.toSet()
        val finalLines = lines.filterIndexed { i, _ -> i !in removableIndices }

        // Deleting lines can leave runs of blank lines; these collapse to a single blank line.
        val result = finalLines.joinToString("\n")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
        // An empty result is rejected.
        if (result.isBlank()) return null

        return Result(result, delCount, keptForNumbers, editedIndices.size)
    }

    // ---- 工具方法 ----

    /**
     * 可编辑行的下标：跳过代码块、表格、标题、含链接的行和空行
     */
    fun editableLines(text: String): List<Int> {
        val lines = text.lines()
        var inCodeBlock = false
        return lines.indices.filter { idx ->
            val l = lines[idx]
            val trimmed = l.trimStart()
            // Fence lines are never editable. An unclosed fence makes every later line
            // non-editable.
            if (trimmed.startsWith("```")) {
                inCodeBlock = !inCodeBlock
                return@filter false
            }
            !inCodeBlock &&
            !trimmed.startsWith("|") &&
            !trimmed.startsWith("#") &&
            !trimmed.contains("](") &&
            trimmed.isNotBlank()
        }
    }

    private fun extractNumbers(s: String): List<String> =
        Regex("\\d[\\d,.]*").findAll(s).map { it.value.replace(",", "").trimEnd('.') }.toList()

    private fun digitsOnly(s: String): String = s.filter { it.isDigit() }
}
