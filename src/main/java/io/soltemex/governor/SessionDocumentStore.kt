package io.soltemex.governor

import io.soltemex.knowledge.chunk.FixedSizeChunker
import kotlin.math.min

/**
 * Session Document Store — 가벼운 RAG
 *
 * 핵심 설계:
 *   1. 텍스트는 FixedSizeChunker로 청킹하여 저장
 *   2. 검색 = 전량 반환 (≤300 청크) or BM25 Top-K (>300 청크)
 *   3. 세션 청크 상한(기본 500)으로 컨텍스트 윈도우 보호
 */
class SessionDocumentStore(
    private val maxChunks: Int = 500,
    private val chunkSize: Int = 1000,
    private val chunkOverlap: Int = 100
) {
    private val chunker = FixedSizeChunker(chunkSize, chunkOverlap)

    /** 파일명 → 청크 목록 */
    private val documents: MutableMap<String, List<DocChunk>> = mutableMapOf()

    /** 전량 주입 vs BM25 검색 임계값 */
    private val FULL_INJECTION_THRESHOLD = 300

    /**
     * 문서 수집: 본문 텍스트를 청킹하여 저장.
     *
     * @param text 문서 본문
     * @param filename 고유 파일명 (예: "cloud.google.com_pricing.md")
     * @return 저장된 청크 수
     */
    fun ingest(text: String, filename: String): Int {
        val chunks = chunker.chunk(text, filename)

        // 상한 제한
        val currentTotal = documents.filterKeys { it != filename }.values.sumOf { it.size }
        // The total leaves out chunks already stored under this filename, since they are
        // replaced below.
        val available = maxChunks - currentTotal
        if (available <= 0) {
            println("[SESSION-DOC] 청크 상한 도달 ($maxChunks) — '$filename' 수집 거부")
            return 0
        }

        // Only the leading chunks are kept. totalChunks records the pre-cap count, so a stored
        // chunk shows the document was cut.
        val toStore = chunks.take(available)
        val docChunks = toStore.map { chunk ->
            DocChunk(
                filename = filename,
                index = chunk.index,
                text = chunk.content,
                totalChunks = chunks.size
            )
        }

        documents[filename] = docChunks

        val skipped = chunks.size - toStore.size
        if (skipped > 0) {
            println("[SESSION-DOC] '$filename': ${toStore.size}/${chunks.size} 청크 수집 (${skipped}개 상한 초과로 제외)")
        } else {
            println("[SESSION-DOC] '$filename': ${toStore.size} 청크 수집 완료")
        }

        return toStore.size
    }

    /**
     * 쿼리 기반 검색.
     *
     * - 저장된 청크 ≤ 300: 전량 반환
     * - 저장된 청크 > 300: BM25 Top-K 반환
     *
     * @param query 검색 쿼리
     * @param topK 검색 결과 최소 개수
     * @return 관련도 높은 청크 목록
     */
    fun retrieve(query: String, topK: Int = 5): List<DocChunk> {
        val allChunks = documents.values.flatten()
        if (allChunks.isEmpty()) return emptyList()

        // 동적 K 계산: 코퍼스 크기를 반영하여 Top-K 조정
        val dynamicK = min(allChunks.size / 3, 30).coerceAtLeast(topK)

        // 전량 주입: 청크 수가 임계값 이하이면 무조건 반환
        if (allChunks.size <= FULL_INJECTION_THRESHOLD) {
            // Below the threshold, the query is ignored and every chunk is returned.
            return allChunks
        }

        // BM25 검색: 동적 K 적용
        val scored = BM25Scorer.score(query, allChunks)
        val maxScore = scored.maxOfOrNull { it.score } ?: 0.0

        // 쿼리에 맞는 청크가 있으면 BM25 결과 반환
        if (maxScore > 0) {
            return scored.take(dynamicK)
        }

        // BM25 매칭 0건 → 문서별 메타(첫 N + 끝 M) 폴백
        return metaFallback(allChunks, dynamicK)
    }

    /**
     * BM25 0건일 때 문서별 메타 청크 반환.
     * 각 문서의 앞 최대 5개 청크 + 끝 최대 3개 청크 확보.
     */
    private fun metaFallback(allChunks: List<DocChunk>, topK: Int): List<DocChunk> {
        val result = mutableListOf<DocChunk>()
        for ((_, chunks) in documents) {
            if (chunks.isEmpty()) continue
            // For example, 12 chunks give chunks 0 to 4 plus 9 to 11, and 6 chunks give 0 to 4
            // plus 5. The tail never overlaps the head.
            val headCount = minOf(5, chunks.size)
            result.addAll(chunks.take(headCount))
            if (chunks.size > headCount) {
                val tailCount = minOf(3, chunks.size - headCount)
                result.addAll(chunks.takeLast(tailCount))
            }
        }
        // Documents are visited in map order, so take(topK) can leave out later documents
        // entirely.
        return result.take(topK)
    }

    /**
     * 현재 저장된 문서 요약 (ACT 프롬프트용).
     *
     * @return "- filename: N 청크, M자" 형태의 요약 문자열
     */
    fun summary(): String {
        return buildString {
            documents.forEach { (filename, chunks) ->
                val totalChars = chunks.sumOf { it.text.length }
                appendLine("- $filename: ${chunks.size} 청크, ${totalChars}자")
            }
        }
    }

    /** 저장된 문서가 있는지 확인 */
    fun hasDocuments(): Boolean = documents.isNotEmpty()

    /** 전량 주입 가능 여부 (청크 ≤ 300) */
    fun isFullyInjectable(): Boolean = documents.values.flatten().size <= FULL_INJECTION_THRESHOLD

    /** 전체 청크 수 */
    fun totalChunkCount(): Int = documents.values.sumOf { it.size }

    /** 저장된 문서 목록 */
    fun filenames(): List<String> = documents.keys.toList()
}
