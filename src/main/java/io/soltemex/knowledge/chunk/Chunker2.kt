package io.soltemex.knowledge.chunk

/**
 * Chunker2 - Chunking interface
 *
 * 텍스트를 청크로 분할한다.
 */
interface Chunker2 {
    /**
     * 텍스트를 청크로 분할
     *
     * @param text 정규화된 원문
     * @param sourceId 출처 식별자
     * @return 청크 리스트
     */
    fun chunk(text: String, sourceId: String): List<Chunk2>

    /**
     * 청커 이름
     */
    val name: String
}
