package io.soltemex.knowledge.retrieval

/**
 * Retriever — Query → Top-K Chunks
 *
 * "질문을 넣으면 관련 chunk 5개를 찾아주는 검색 엔진"
 *
 * # 설계 원칙
 * - Query → 반환: RetrievalResult2
 * - 검색 전략은 구현체에 따라 다름
 */
interface Retriever {
    /**
     * Query를 기반으로 관련 Chunk를 검색합니다.
     *
     * @param query 검색 쿼리
     * @param topK 반환할 최대 결과 수
     * @param minScore 최소 점수 임계값 (0.0~1.0)
     * @param filters 메타데이터 필터 (Optional)
     * @return RetrievalResult2 (검색 결과)
     */
    suspend fun retrieve(
        query: String,
        topK: Int = 5,
        minScore: Float = 0.0f,
        filters: Map<String, String>? = null
    ): RetrievalResult2

    /**
     * 복수 Query를 기반으로 Chunk를 검색합니다.
     *
     * 각 쿼리별 독립 검색 후, score 기준 dedup + 병합.
     *
     * @param queries 검색 쿼리 목록
     * @param topK 반환할 최대 결과 수 (병합 후 상위 N건)
     * @param minScore 최소 점수 임계값
     * @param filters 메타데이터 필터
     */
    suspend fun retrieveMulti(
        queries: List<String>,
        topK: Int = 5,
        minScore: Float = 0.0f,
        filters: Map<String, String>? = null
    ): RetrievalResult2
}
