package io.soltemex.knowledge.chunk

/**
 * FixedSizeChunker - 고정 크기 청킹 (겹침 포함)
 *
 * 어떻게: chunkSize자씩 자르고, 다음 청크는 앞 청크의 끝 overlap자를 다시 포함한다.
 * 가능하면 창 안의 마지막 공백/줄바꿈에서 자른다.
 *
 * @param chunkSize 청크 최대 크기 (기본 500자)
 * @param overlap 인접 청크가 겹치는 글자 수 (기본 50자)
 */
class FixedSizeChunker(
    private val chunkSize: Int = 500,
    private val overlap: Int = 50
) : Chunker2 {

    override val name: String = "fixed-size-chunker"

    init {
        require(chunkSize > 0) { "chunkSize must be positive" }
        require(overlap in 0 until chunkSize) { "overlap must be in 0 until chunkSize" }
    }

    override fun chunk(text: String, sourceId: String): List<Chunk2> {
        if (text.isBlank()) return emptyList()

        val chunks = mutableListOf<Chunk2>()
        var pos = 0
        var index = 0
        while (pos < text.length) {
            var end = minOf(pos + chunkSize, text.length)
            if (end < text.length) {
                // 창의 뒤쪽 절반 안에 공백이 있으면 그 자리에서 자른다
                val cut = text.lastIndexOfAny(charArrayOf(' ', '\n', '\t'), end)
                if (cut > pos + chunkSize / 2) end = cut
            }
            val content = text.substring(pos, end).trim()
            if (content.isNotBlank()) {
                chunks.add(
                    Chunk2(
                        id = Chunk2.computeId(content, sourceId, index),
                        content = content,
                        sourceId = sourceId,
                        index = index,
                        metadata = mapOf("chunker" to name, "startOffset" to pos.toString())
                    )
                )
                index++
            }
            if (end >= text.length) break
            pos = maxOf(end - overlap, pos + 1)
        }
        return chunks
    }
}

/** The A-side name of [FixedSizeChunker]. */
typealias TextChunker = FixedSizeChunker

/** The A-side name of [Chunker2]. */
typealias Chunker = Chunker2

/** The A-side name of [Chunk2]. */
typealias Chunk = Chunk2

/** The A-side name of [MarkdownSectionChunker2]. */
typealias MarkdownSectionChunker = MarkdownSectionChunker2
