/*
 * Turns a matched chart JSON block into a single-quoted data-chart attribute that closes its tag,
 * flattening the nested data object into top-level type, labels and datasets.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object ChartJsonToDataChart {
    fun convertChartBlock(match: MatchResult): CharSequence {
        val jsonStr = match.groupValues[1]
        return try {
            val root = Json.parseToJsonElement(jsonStr).jsonObject
            if (!root.containsKey("data") || root["data"] !is JsonObject) {
                return match.value // no nested data object — pass through unchanged
            }

            // A missing or null type defaults to bar, and missing labels or datasets become empty
            // arrays, so a bare data object still yields a chart.
            val type = root["type"]?.jsonPrimitive?.contentOrNull ?: "bar"
            val data = root["data"]!!.jsonObject
            val labels = data["labels"]?.jsonArray ?: JsonArray(emptyList())
            val rawDatasets = data["datasets"]?.jsonArray ?: JsonArray(emptyList())

            val datasets = rawDatasets.map { ds ->
                val obj = ds.jsonObject
                val map = obj.toMutableMap()
                // Each dataset's data array is renamed to values; if values already exists, both
                // keys are kept.
                if (map.containsKey("data") && !map.containsKey("values")) {
                    map["values"] = map.remove("data")!!
                }
                // Colour and border-width keys are dropped, and all other dataset keys pass
                // through.
                map.remove("backgroundColor")
                map.remove("borderColor")
                map.remove("borderWidth")
                JsonObject(map)
            }

            val flatChart = JsonObject(mapOf(
                "type" to JsonPrimitive(type),
                "labels" to labels,
                "datasets" to JsonArray(datasets),
            ))
            // Apostrophes can only occur inside JSON strings, so the \u0027 escape keeps the JSON equivalent
            val chartJson = Json.encodeToString(JsonElement.serializer(), flatChart).replace("'", "\\u0027")
            "data-chart='$chartJson'>"
        } catch (_: Exception) {
            // Any parse error or non-object element, such as a dataset that is not an object,
            // returns the whole match unchanged.
            match.value // failure — pass through unchanged
        }
    }
}
