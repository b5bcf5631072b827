/*
 * Appends one section object to a JSON array being built: the heading string, then a "table"
 * object whose "headers" and "rows" keep the caller's order. Headers are passed in rather than
 * fixed, unlike the two-column Key/Value variant.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * heading 과 headers/rows 테이블을 가진 섹션 객체 하나를 sections 배열에 push하는 writer.
 */
class SectionWriter(
    private val heading: String,
    private val headers: List<String>,
    private val rows: List<List<String>>,
) {
    fun addSection(target: JsonArrayBuilder) {
        target.addJsonObject {
            put("heading", heading)
            putJsonObject("table") {
                // Header and row lengths are not compared, so a table whose headers and row widths
                // differ is still emitted.
                putJsonArray("headers") { headers.forEach { add(it) } }
                putJsonArray("rows") {
                    // Each inner list becomes a nested JSON array of strings, and an empty rows
                    // list yields "rows": [].
                    rows.forEach { row ->
                        addJsonArray { row.forEach { add(it) } }
                    }
                }
            }
        }
    }
}
