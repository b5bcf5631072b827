/*
 * Turns a regex match whose first group holds an HTML-escaped JSON chart spec into a canvas
 * element with the spec in data-chart, and it fits the transform parameter of Regex.replace; a
 * missing or rejected type, or any exception, returns the match unchanged.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.text.MatchResult

internal class ChartTagReplacer(private val editor: AiaDocumentEditor) : (MatchResult) -> CharSequence {
    override fun invoke(result: MatchResult): CharSequence {
            // &amp; is decoded last, so &amp;lt; becomes the literal text &lt; rather than <.
            val json = result.groupValues[1]
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .trim()
            return try {
                val obj = Json.parseToJsonElement(json).jsonObject
                // chart_type takes precedence over type.
                val chartType = (obj["chart_type"] ?: obj["type"])?.jsonPrimitive?.contentOrNull ?: return result.value
                // 허용된 차트 타입이 아니면 원래 태그를 그대로 둔다
                val effectiveType = when {
                    chartType.lowercase() in AiaDocumentEditor.getVisitedUrls(editor) -> chartType.lowercase()
                    else -> return result.value
                }
                // Quotes are re-escaped so the spec stays inside the double-quoted attribute.
                val spec = AiaDocumentEditor.extractField(editor, obj, effectiveType).replace("\"", "&quot;")
                """<canvas data-chart="$spec" style="width:100%;height:440px;margin:var(--aiad-space-lg) 0"></canvas>"""
            } catch (e: Exception) {
                result.value
            }
    }
}
