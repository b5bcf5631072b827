/*
 * Builds prompt context for one slide element. It extracts number tokens from the slide text and
 * ranks sources by how many of those tokens occur in their excerptsById text. It then emits an
 * optional analysis header followed by up to six source blocks, sharing a 16000-character budget.
 */
package io.soltemex.governor.aia

import org.jsoup.nodes.Element

/**
 * 각 슬라이드에 대해, 발견된 숫자들이 출처 텍스트에 실제로 나타나는
 * 출처를 골라 출처별 원문 발췌문을 묶는다.
 */
internal class SourceContextBuilder(
    private val sources: List<SourceRef>,
    private val analysis: String?,
    private val regex: Regex,
    private val excerptsById: Map<String, String>
) : (Element) -> String {
    override fun invoke(element: Element): String = buildSourceContext(element)
    fun buildSourceContext(element: Element): String {
        val slideText = element.text()
        val found = AiaDocumentEditor.numberTokens(regex, slideText)
        val ranked = if (found.isEmpty()) emptyList() else sources
            .map { src ->
                val full = excerptsById[src.id]!!
                // The percent sign is stripped, so a token "12%" matches "12" in the text.
                val hits = found.count { f -> full.contains(f.removeSuffix("%")) }
                src to hits
            }
            .filter { (_, score) -> score > 0 }
            .sortedByDescending { (_, score) -> score }
            .take(6)
            .map { (src, _) -> src }
        val sb = StringBuilder()
        // The analysis is capped at 6000 characters and does not count against the 16000 budget.
        if (analysis != null) sb.append("## Analysis computed earlier in this conversation (authoritative for what it measured)\n").append(analysis.take(6000)).append("\n\n")
        var used = 0
        for (src in ranked) {
            val blob = listOfNotNull(src.excerpt, src.pageText?.let { "Page text: $it" }).joinToString("\n")
            // The full blob is used when it fits. Otherwise the excerpt alone is used, and if
            // neither fits the loop stops. With used at 15000, a 2000-character blob and an
            // 800-character excerpt, only the excerpt is added.
            val piece = when {
                used + blob.length <= 16000 -> blob
                src.excerpt != null && used + src.excerpt.length <= 16000 -> src.excerpt
                else -> break
            }
            sb.append("[").append(src.id).append("] ").append(src.title.take(120)).append(src.published?.let { " (published $it)" } ?: "").append("\n").append(piece).append("\n\n")
            // Only the piece counts toward the budget, not the id and title header.
            used += piece.length
        }
        // The result is empty when no source matched and there is no analysis.
        return if (ranked.isEmpty() && analysis == null) "" else sb.toString()
    }
}
