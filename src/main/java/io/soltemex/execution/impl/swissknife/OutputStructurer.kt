package io.soltemex.execution.impl.swissknife

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * OutputStructurer - stdout 구조화
 *
 * stdout 텍스트를 감지하여 구조화 데이터로 변환
 *
 * 감지 순서:
 * 1. JSON ({...} 또는 [...])
 * 2. CSV-like table (탭/다중 공백 구분, 헤더 포함)
 * 3. Key-Value (key: value 또는 key=value 패턴)
 * 4. List (줄 단위, 3줄 이상)
 *
 * 감지 실패 시 null 반환 → 텍스트 그대로 전달
 */
object OutputStructurer {

    /**
     * stdout 텍스트를 구조화
     *
     * @param stdout 원본 stdout 텍스트
     * @return 구조화된 JSON 또는 null (구조 감지 실패)
     */
    fun structure(stdout: String): JsonObject? {
        // Blank or whitespace-only output is never structured.
        if (stdout.isBlank()) return null

        val trimmed = stdout.trim()

        // 1. JSON 감지 (파싱 실패 시 다음 감지로 진행)
        if ((trimmed.startsWith("{") && trimmed.endsWith("}")) ||
            (trimmed.startsWith("[") && trimmed.endsWith("]"))
        ) {
            // Only text wrapped in matching braces or brackets is parsed here. A parse failure
            // falls through to the table, key-value and list checks.
            try {
                val element = Json.parseToJsonElement(trimmed)
                return buildJsonObject {
                    put("type", JsonPrimitive("json"))
                    put("data", element)
                }
            } catch (_: Exception) {
            }
        }

        val lines = trimmed.lines().filter { it.isNotBlank() }
        // A single line that is not JSON has no detectable structure, so it stays plain text.
        if (lines.size < 2) return null

        // 2. Table 감지 (탭 또는 다중 공백 구분)
        tryParseTable(lines)?.let { return it }

        // 3. Key-Value 감지
        tryParseKeyValue(lines)?.let { return it }

        // 4. List 감지 (3줄 이상)
        if (lines.size >= 3) {
            return buildJsonObject {
                put("type", JsonPrimitive("list"))
                put("items", JsonArray(lines.map { JsonPrimitive(it.trim()) }))
                put("count", JsonPrimitive(lines.size))
            }
        }

        return null
    }

    private fun tryParseTable(lines: List<String>): JsonObject? {
        // 첫 줄을 헤더로 시도 (헤더에 탭이 있으면 탭, 없으면 다중 공백으로 구분)
        val multiSpaceOrTab = Regex(if (lines[0].contains('\t')) "\t" else "\\s{2,}")
        val headerLine = lines[0]
        // The separator is chosen from the header line alone, then applied to every data row.
        val headers = headerLine.split(multiSpaceOrTab)
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        if (headers.size < 2) return null

        // 구분선 건너뛰기 (---, ===, +---+---+ 같은 패턴)
        val startIdx = if (lines.size > 1 && lines[1].matches(Regex("^[-=+|\\s]+$"))) 2 else 1

        // A header followed only by a separator line is not a table.
        if (startIdx >= lines.size) return null

        val rows = mutableListOf<JsonArray>()
        for (i in startIdx until lines.size) {
            val cols = lines[i].split(multiSpaceOrTab)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            // Rows with fewer than two cells are dropped and do not count toward the average
            // below.
            if (cols.size >= 2) {
                rows.add(JsonArray(cols.map { JsonPrimitive(it) }))
            }
        }

        if (rows.isEmpty()) return null

        // 평균 컬럼 수가 헤더 수의 절반 이상이어야 함
        val colCounts = rows.map { it.size }
        val avgCols = colCounts.average()
        // With 4 headers, rows of 2 and 3 cells average 2.5, which meets the 2.0 minimum.
        if (avgCols < headers.size * 0.5) return null

        return buildJsonObject {
            put("type", JsonPrimitive("table"))
            put("headers", JsonArray(headers.map { JsonPrimitive(it) }))
            put("rows", JsonArray(rows))
            put("rowCount", JsonPrimitive(rows.size))
        }
    }

    private fun tryParseKeyValue(lines: List<String>): JsonObject? {
        // The key is word characters, dots and hyphens. The first = or : after it splits key from
        // value, and the value may be empty or hold more separators.
        val kvPattern = Regex("^([\\w.\\-]+)\\s*[=:]\\s*(.*)$")
        val pairs = mutableListOf<Pair<String, String>>()

        for (line in lines) {
            val match = kvPattern.matchEntire(line.trim())
            if (match != null) {
                pairs.add(match.groupValues[1] to match.groupValues[2])
            }
        }

        // 최소 50% 이상 key-value 패턴이어야 함
        if (pairs.size < lines.size * 0.5) return null

        // Reached only when at least half the lines match. For example, 5 lines need 3 pairs (2.5
        // rounded up), and lines that don't match are left out of the result.
        return buildJsonObject {
            put("type", JsonPrimitive("key_value"))
            put("data", buildJsonObject {
                // A repeated key keeps its last value.
                pairs.forEach { (k, v) ->
                    put(k, JsonPrimitive(v))
                }
            })
        }
    }
}
