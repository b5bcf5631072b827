package io.soltemex.knowledge.vector

import kotlinx.serialization.Serializable

/**
 * VectorStore - 임베딩 벡터 저장소
 *
 * 벡터 항목을 저장하고 코사인 유사도로 검색한다. 항목은 출처(sourceId) 단위로 지울 수 있다.
 */
interface VectorStore {
    /** 저장소 이름 */
    fun getName(): String

    /** 항목 1건 저장 (같은 id는 교체), 저장된 id 반환 */
    suspend fun add(entry: VectorEntry): String

    /** 항목 여러 건 저장 */
    suspend fun addAll(entries: List<VectorEntry>): List<String>

    /**
     * 유사도 검색: 점수 내림차순 상위 topK건 (minScore 미만 제외, filters의 메타데이터가 모두 일치하는 항목만)
     */
    suspend fun search(
        queryVector: FloatArray,
        topK: Int = 5,
        minScore: Float = 0f,
        filters: Map<String, String>? = null,
    ): List<SearchResult>

    /** id로 조회 */
    suspend fun get(id: String): VectorEntry?

    /** id의 항목이 있는지 */
    suspend fun exists(id: String): Boolean

    /** id의 항목 삭제, 있었으면 true */
    suspend fun delete(id: String): Boolean

    /** 출처의 항목 모두 삭제, 삭제한 수 반환 */
    suspend fun deleteBySource(sourceId: String): Int

    /** 항목 수 */
    suspend fun count(): Int

    /** 모두 삭제 */
    suspend fun clear()

    /** 항목이 없는지 */
    suspend fun isEmpty(): Boolean
}

/** The B-side name of [VectorStore]. */
typealias VectorStore2 = VectorStore

/** The A-side name of [InMemoryVectorStore2]. */
typealias InMemoryVectorStore = InMemoryVectorStore2

/**
 * 벡터 저장소의 항목 1건: 청크 본문과 그 임베딩
 */
data class VectorEntry(
    val id: String,
    val vector: FloatArray,
    val content: String,
    val sourceId: String,
    val chunkIndex: Int = 0,
    val metadata: Map<String, String> = emptyMap(),
) {
    override fun equals(other: Any?): Boolean =
        other is VectorEntry && id == other.id && vector.contentEquals(other.vector) && content == other.content &&
            sourceId == other.sourceId && chunkIndex == other.chunkIndex && metadata == other.metadata

    override fun hashCode(): Int = (id.hashCode() * 31 + vector.contentHashCode()) * 31 + sourceId.hashCode()
}

/**
 * 검색 결과 1건. 정렬 순서는 점수 내림차순이다.
 */
@Serializable
data class SearchResult(
    val id: String,
    val content: String,
    val score: Float,
    val sourceId: String,
    val chunkIndex: Int = 0,
    val metadata: Map<String, String> = emptyMap(),
) : Comparable<SearchResult> {
    override fun compareTo(other: SearchResult): Int = other.score.compareTo(score)
}
