/*
 * Replacement function for a gallery-block regex whose group 1 holds the block's JSON. It drops
 * the JSON items that have image URLs not all found in sourceText, and it leaves the match as is
 * when there is nothing to check or nothing to drop.
 */
package io.soltemex.governor

import kotlin.text.MatchResult
import kotlin.text.Regex

class GalleryBlockRewriter(
    private val imageRegex: Regex,
    private val sourceText: String
) : (MatchResult) -> CharSequence {
    override fun invoke(result: MatchResult): CharSequence {
        val json = result.groupValues[1]
        val images = imageRegex.findAll(json).toList()
        // With no image URLs in the block there is nothing to verify, so the original text is
        // kept.
        if (images.isEmpty()) return result.value

        val items = Regex("""\{[^{}]*"src"\s*:\s*"[^"]*"[^{}]*\}""")
            .findAll(json).toList()
        if (items.isEmpty()) return result.value

        // Keep items without image URLs, or whose image URLs all appear in the source text
        val kept = items.filter { item ->
            val itemImages = imageRegex.findAll(item.value).toList()
            itemImages.isEmpty() || itemImages.all { sourceText.contains(it.value) }
        }

        // Every item was dropped, so the whole block becomes a placeholder note.
        if (kept.isEmpty()) return "[갤러리 생략 — 외부 검색 결과 안에 일치하는 이미지 URL 없음]"
        // Nothing was dropped, so the original text is returned rather than a rebuilt block.
        if (kept.size == items.size) return result.value
        // Only flat objects containing "src" are rebuilt, so any other text between them in the
        // original array is lost.
        return "```gallery\n[\n  " + kept.joinToString(",\n  ") { it.value } + "\n]\n```"
    }
}
