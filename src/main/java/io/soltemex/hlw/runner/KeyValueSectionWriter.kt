/*
 * Appends one section object, a heading plus a two-column table, to a JSON array being built, with
 * the column names supplied by HeaderRowFiller. For example, heading "Env" and rows [["a","1"]]
 * give {"heading":"Env","table":{"headers":["Key","Value"],"rows":[["a","1"]]}}.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** 2-column(Key/Value) 섹션을 sections 배열에 push하는 writer. */
class KeyValueSectionWriter(
    private val heading: String,
    private val rows: List<List<String>>,
) {
    fun addSection(target: JsonArrayBuilder) {
        target.addJsonObject {
            put("heading", heading)
            putJsonObject("table") {
                // The headers are always "Key" and "Value", but row widths are not checked against
                // them, so a three-cell row is written as is.
                putJsonArray("headers") { HeaderRowFiller.fillHeader(this) }
                putJsonArray("rows") {
                    rows.forEach { row ->
                        addJsonArray { row.forEach { add(it) } }
                    }
                }
            }
        }
    }
}
