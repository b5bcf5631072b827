package io.soltemex.knowledge.retrieval

import io.soltemex.knowledge.embedding.EmbeddingProvider2
import io.soltemex.knowledge.vector.VectorStore2
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * VectorRetriever — VectorStore 기반 검색 구현체
 *
 * # 동작 방식
 * 1. Query를 임베딩 (EmbeddingProvider2)
 * 2. 임베딩으로 유사 벡터 검색 (VectorStore2)
 * 3. 결과를 RetrievalResult2로 변환
 */
class VectorRetriever(
    private val embeddingClient: EmbeddingProvider2,
    private val vectorStore: VectorStore2
) : Retriever {

    override suspend fun retrieve(
        query: String,
        topK: Int,
        minScore: Float,
        filters: Map<String, String>?
    ): RetrievalResult2 {
        // 1. Query 임베딩 + 2. 벡터 검색 (실패는 실패 결과로 돌려준다)
        val searchResults = try {
            val queryEmbedding = embeddingClient.embed(query)
            vectorStore.search(
                queryVector = queryEmbedding.vector,
                topK = topK,
                minScore = minScore,
                filters = filters
            )
        } catch (e: Exception) {
            return RetrievalResult2.failure(query, e.message ?: e.javaClass.simpleName)
        }

        // 3. 결과 변환
        val hits = searchResults.map { RetrievalHit.fromSearchResult(it) }

        return RetrievalResult2(
            originalQuery = query,
            hits = hits,
            totalHits = searchResults.size
        )
    }

    /**
     * 복수 Query 검색 — 병렬 실행 + topK×2 후보 확장 + id 기반 dedup.
     *
     * 각 쿼리별 topK×2 후보를 coroutineScope { async }로 병렬 수집하여
     * id 기반 중복 제거 후 score 기준 최종 topK건을 반환.
     */
    override suspend fun retrieveMulti(
        queries: List<String>,
        topK: Int,
        minScore: Float,
        filters: Map<String, String>?
    ): RetrievalResult2 {
        // An empty query list returns early without calling the embedding provider.
        if (queries.isEmpty()) {
            return RetrievalResult2(
                originalQuery = "",
                hits = emptyList(),
                totalHits = 0
            )
        }

        // 각 쿼리별 topK×2 후보를 병렬로 수집
        val allResults = coroutineScope {
            // All queries start before any is awaited, and results keep the query order. If one
            // retrieve throws, coroutineScope cancels the rest and rethrows.
            queries.map { query ->
                async {
                    // Each query fetches topK×2 candidates so enough distinct hits remain after
                    // overlapping ids are merged. For example, topK=5 fetches 10 per query.
                    retrieve(query, topK * 2, minScore, filters)
                }
            }.map { it.await() }
        }

        // 모든 쿼리가 실패했으면 실패 결과
        allResults.firstOrNull { it.isFailure }?.takeIf { allResults.all { r -> r.isFailure } }?.let {
            return RetrievalResult2.failure(queries.joinToString(" | "), it.error!!)
        }

        // 병합 + id 기반 중복 제거 (가장 높은 score 유지)
        val bestByFingerprint = mutableMapOf<String, RetrievalHit>()
        for (result in allResults) {
            for (hit in result.hits) {
                val existing = bestByFingerprint[hit.id]
                // The strict comparison keeps the earlier query's hit when scores tie.
                if (existing == null || hit.score > existing.score) {
                    bestByFingerprint[hit.id] = hit
                }
            }
        }

        val mergedHits = bestByFingerprint.values
            .sortedByDescending { it.score }
            .take(topK)

        // totalHits counts merged hits after truncation to topK, not the candidates seen before
        // merging.
        return RetrievalResult2(
            originalQuery = queries.joinToString(" | "),
            hits = mergedHits,
            totalHits = mergedHits.size
        )
    }
}
