/*
 * Builds one bullet line describing a metric from a JSON object's string fields, leaving absent
 * fields empty.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonObject

internal object MetricLineFormatter {

    fun formatMetric(obj: JsonObject): CharSequence {
        val subject = AiaDocumentEditor.extractStringField(obj, "subject") ?: ""
        val metric = AiaDocumentEditor.extractStringField(obj, "metric") ?: ""
        val period = AiaDocumentEditor.extractStringField(obj, "period")?.let { " ($it)" } ?: ""
        val value = AiaDocumentEditor.extractStringField(obj, "value") ?: ""
        val unit = AiaDocumentEditor.extractStringField(obj, "unit")?.let { " $it" } ?: ""
        val sourceId = AiaDocumentEditor.extractStringField(obj, "source_id")
        // A source_id of "analysis" gets a fixed phrase; any other id becomes a bracketed
        // citation.
        val citation = if (sourceId == "analysis") "(from the analysis in this conversation)" else "[$sourceId]"
        val note = AiaDocumentEditor.extractStringField(obj, "note")?.let { " — $it" } ?: ""
        // For example, subject A, metric B, period Q1, value 5, unit % and source s1 give "- A · B
        // (Q1): 5 % [s1]".
        return "- $subject · $metric$period: $value$unit $citation$note"
    }
}
