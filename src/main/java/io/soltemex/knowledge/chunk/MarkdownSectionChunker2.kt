/*
 * Splits text into Chunk2 pieces at Markdown headings of one to four '#' followed by whitespace,
 * then by size. Text before the first heading is its own section, and text with no heading gets
 * fixed-size cuts only. A section longer than maxChunkSize is cut near newlines, with its heading
 * line repeated on each piece; an oversized preamble gets fixed-size cuts instead. One running
 * index orders all chunks and feeds each chunk's hashed id.
 */
package io.soltemex.knowledge.chunk

/**
 * MarkdownSectionChunker2 - Markdown section-based chunking
 *
 * 어떻게:
 * 1. 헤딩(# ~ ####) 기준으로 1차 분할
 * 2. 각 섹션이 maxChunkSize 초과 시 줄바꿈 기준 2차 분할
 * 3. overlap 없이 분할
 *
 * @param maxChunkSize 청크 최대 크기 (기본 2000자)
 */
class MarkdownSectionChunker2(
    private val maxChunkSize: Int = 2000,
    private val headingPattern: Regex = Regex("^#{1,4}\\s+", RegexOption.MULTILINE)
) : Chunker2 {

    override val name: String = "markdown-section-chunker"

    init {
        // A zero or negative size would stop the fixed-size loop from ever advancing pos.
        require(maxChunkSize > 0) { "maxChunkSize must be positive" }
    }

    override fun chunk(text: String, sourceId: String): List<Chunk2> {
        if (text.isBlank()) return emptyList()

        // 1. Split by headings
        val sectionStarts = headingPattern.findAll(text).map { it.range.first }.toMutableList()
        if (sectionStarts.isEmpty()) return splitFixed(text, sourceId)
        val hasPreamble = sectionStarts.first() > 0
        // For example, "intro\n# A\n…" has its first heading at 6, so the starts become [0, 6] and
        // "intro" becomes the first section.
        if (hasPreamble) sectionStarts.add(0, 0)

        // 2. Handle large sections
        val chunks = mutableListOf<Chunk2>()
        var index = 0

        for (i in sectionStarts.indices) {
            val startOffset = sectionStarts[i]
            val endOffset = if (i + 1 < sectionStarts.size) sectionStarts[i + 1] else text.length
            val trimmed = text.substring(startOffset, endOffset).trim()
            // Blank sections are skipped without using an index, so indices stay consecutive.
            if (trimmed.isBlank()) continue

            if (trimmed.length <= maxChunkSize) {
                // The recorded offset is the untrimmed section start, before any leading
                // whitespace.
                chunks.add(createChunk(trimmed, sourceId, index++, startOffset))
            } else {
                // Split large section by lines
                val subChunks = if (i == 0 && hasPreamble) splitFixed(text.substring(0, endOffset), sourceId) else splitLong(
                    trimmed.lines().first(), // heading
                    trimmed.substring(trimmed.lines().first().length).trim(), // content
                    sourceId,
                    index,
                    startOffset
                )
                chunks.addAll(subChunks)
                // Advances by the number of sub-chunks actually produced, so the next section
                // continues the numbering.
                index += subChunks.size
            }
        }

        return chunks
    }

    /**
     * 긴 섹션 분할
     */
    private fun splitLong(
        heading: String,
        body: String,
        sourceId: String,
        startIndex: Int,
        sectionOffset: Int
    ): List<Chunk2> {
        val result = mutableListOf<Chunk2>()
        var index = startIndex
        var pos = 0

        val headingLen = heading.length + 2 // heading plus separator margin
        // Room is kept for the repeated heading. For example, a 2000 maximum with "## Setup" (8
        // chars) leaves 1990 characters of body per piece.
        val effectiveMax = maxChunkSize - headingLen

        while (pos < body.length) {
            val endPos = minOf(pos + effectiveMax, body.length)

            val actualEnd = if (endPos < body.length) {
                // This searches backward from endPos for a newline after pos; if there is none,
                // the cut falls hard at endPos.
                body.lastIndexOf('\n', endPos).takeIf { it > pos } ?: endPos
            } else {
                endPos
            }

            val chunkContent = body.substring(pos, actualEnd).trim()
            if (chunkContent.isNotBlank()) {
                result.add(createChunk(
                    "$heading\n$chunkContent",
                    sourceId,
                    index++,
                    sectionOffset + pos
                ))
            }

            // The newline at the cut starts the next piece, and trim drops it.
            pos = actualEnd
        }

        return result
    }

    /**
     * 고정 크기 분할 (헤딩 없는 경우)
     */
    private fun splitFixed(text: String, sourceId: String): List<Chunk2> {
        val result = mutableListOf<Chunk2>()
        var pos = 0
        var index = 0

        while (pos < text.length) {
            // These are hard cuts every maxChunkSize characters, which may split mid-word.
            val endPos = minOf(pos + maxChunkSize, text.length)
            val chunkContent = text.substring(pos, endPos).trim()

            if (chunkContent.isNotBlank()) {
                result.add(createChunk(chunkContent, sourceId, index++, pos))
            }

            pos = endPos
        }

        return result
    }

    private fun createChunk(content: String, sourceId: String, index: Int, startOffset: Int): Chunk2 {
        // Because the index is part of the hash, identical content at two positions gets different
        // ids.
        val id = Chunk2.computeId(content, sourceId, index)
        return Chunk2(
            id = id,
            content = content,
            sourceId = sourceId,
            index = index,
            metadata = mapOf(
                "chunker" to name,
                "startOffset" to startOffset.toString()
            )
        )
    }
}
