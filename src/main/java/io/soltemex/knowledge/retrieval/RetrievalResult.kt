package io.soltemex.knowledge.retrieval

import io.soltemex.knowledge.vector.SearchResult

/**
 * 검색 결과: 질의와 점수 내림차순 히트 목록
 *
 * @property error 검색이 실패했을 때의 사유 (성공이면 null)
 */
data class RetrievalResult(
    val originalQuery: String,
    val hits: List<RetrievalHit>,
    val totalHits: Int = hits.size,
    val error: String? = null
) {
    /** 질의 ([originalQuery]) */
    val query: String get() = originalQuery

    /** 히트 목록 ([hits]) */
    val results: List<RetrievalHit> get() = hits

    /** 검색이 실패했는지 */
    val isFailure: Boolean get() = error != null

    fun isEmpty(): Boolean = hits.isEmpty()

    companion object {
        fun failure(query: String, error: String) = RetrievalResult(query, emptyList(), 0, error)
    }
}

/** The B-side name of [RetrievalResult]. */
typealias RetrievalResult2 = RetrievalResult

/**
 * 검색 히트 1건: 청크 본문, 유사도, 출처 문서
 */
data class RetrievalHit(
    val id: String,
    val content: String,
    val score: Float,
    val sourceId: String,
    val chunkIndex: Int = 0,
    val metadata: Map<String, String> = emptyMap()
) {
    /** 청크 본문 ([content]) */
    val text: String get() = content

    /** 유사도 ([score]) */
    val similarity: Float get() = score

    /** 출처 문서 id ([sourceId]) */
    val documentId: String get() = sourceId

    companion object {
        fun fromSearchResult(result: SearchResult) = RetrievalHit(
            id = result.id,
            content = result.content,
            score = result.score,
            sourceId = result.sourceId,
            chunkIndex = result.chunkIndex,
            metadata = result.metadata
        )
    }
}

/** The A-side name of [RetrievalHit]. */
typealias RetrievedDocument = RetrievalHit
