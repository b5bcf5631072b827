package io.soltemex.governor

import io.soltemex.knowledge.Document2
import io.soltemex.knowledge.KnowledgeIndexer
import io.soltemex.knowledge.chunk.TextChunker
import io.soltemex.knowledge.embedding.EmbeddingProvider2
import io.soltemex.knowledge.vector.InMemoryVectorStore2
import kotlinx.coroutines.runBlocking
import kotlin.math.exp
import kotlin.math.ln

/**
 * SessionMemory — Session-Scoped In-Memory Vector Store
 *
 * @brief 대화 턴 단위 벡터 인덱싱 + 시맨틱 검색
 * @but Persistent memory 없이 세션 단위로만 동작. 서버 재시작 시 소멸.
 *
 * 원칙: 이번 세션에서 나온 정보 → 이 세션이 기억
 */
class SessionMemory(
    private val embedder: EmbeddingProvider2,
    private val sessionId: String
) {
    companion object {
        const val maxResults = 8
        const val minScore = 0.25f
        // Character budget for the retrieved context.
        const val maxContextChars = 2400
        private const val maxTurnChars = 1500

        // Retrieval ranking policy:
        // final_score = semantic_weight * similarity + recency_weight * recency_decay
        const val semanticWeight = 0.8f
        const val recencyWeight = 0.2f
        private const val recencyHalfLifeMinutes = 30.0
        const val turnIdPrefix = "session-turn:"

        // Simple fact-like patterns for lightweight extraction/boosting.
        val amountPattern = Regex("""[\$€£¥₩]?\d[\d,.]*\d[^\s\d,.;:!?()\[\]{}"'<>|、。，．・「」『』]{0,4}|[\$€£¥₩]?\d{1,2}[^\s\d,.;:!?()\[\]{}"'<>|、。，．・「」『』]{1,4}""")
        val datePattern = Regex("""\d{4}[-/.]\d{1,2}[-/.]\d{1,2}""")
    }

    private val vectorStore = InMemoryVectorStore2("session-vector-$sessionId")
    private val knowledgeBase = KnowledgeIndexer(
        embeddingProvider = embedder,
        vectorStore = vectorStore,
        chunker = TextChunker(500, 50),
        batchSize = 50
    )

    private var nextSeq = 0
    private val indexedIds = mutableSetOf<String>()
    private val recentSeqs = ArrayDeque<Int>() // Track insertion order for recency

    /**
     * 대화 턴 1개를 벡터 저장소에 인덱싱.
     *
     * @param role 메시지 역할
     * @param content 메시지 내용
     */
    suspend fun appendTurn(role: MessageRole, content: String) {
        // Lazy indexing: flush pending full-history replacement on first incremental append.
        if (dirty) {
            // indexMessages calls clear(), which resets dirty before its own appendTurn calls, so
            // this branch does not run again inside them.
            pendingMessages?.let { indexMessages(it) }
            dirty = false
            pendingMessages = null
        }

        // The sequence number is consumed even if ingestion below fails, so stored seq values can
        // have gaps.
        val seq = nextSeq++
        val id = "${turnIdPrefix}$sessionId:$seq"

        val text = buildString {
            appendLine("[${role.name}] (Seq $seq)")
            // Only the first 1500 characters are stored, but facts are extracted from the full
            // content.
            appendLine(content.take(maxTurnChars))
            val facts = extractFacts(content)
            if (facts.isNotEmpty()) {
                appendLine("--- Extracted Data ---")
                facts.forEach { (key, value) ->
                    appendLine("$key: $value")
                }
            }
        }
        val title = "Seq $seq (${role.name})"

        val doc = Document2(
            id = id,
            content = text,
            title = title,
            metadata = mapOf(
                "seqId" to seq.toString(),
                "role" to role.name,
                "sessionId" to sessionId,
                "timestamp" to System.currentTimeMillis().toString()
            )
        )

        try {
            knowledgeBase.ingest(doc)
            // These are recorded only after a successful ingest, so a failed turn is never
            // excluded as recent.
            indexedIds.add(id)
            recentSeqs.addLast(seq)
        } catch (e: Exception) {
            // A failed turn is logged and dropped. The caller is not told.
            println("[SESSION-VECTOR] Index failed for seq $seq: ${e.message}")
        }
    }

    /**
     * 쿼리에 시맨틱하게 유사한 대화 턴을 검색.
     *
     * @param query 검색 쿼리 (userInput 등)
     * @param limit 검색에서 제외할 최근 턴 수 (기본 20)
     * @return 점수 내림차순으로 정렬된 ContextItem 리스트
     */
    suspend fun retrieve(query: String, limit: Int = 20): List<ContextItem> {
        // Flush pending lazy index
        if (dirty) {
            pendingMessages?.let { indexMessages(it) }
            dirty = false
            pendingMessages = null
        }

        if (knowledgeBase.count() == 0) return emptyList()

        // Exclude the most recent turns
        val recentSet = recentSeqs.takeLast(limit).toSet()

        // The 0.25 floor applies to raw similarity before blending, so a recent turn with low
        // similarity never reaches the result. Fetches 24 hits.
        val searchResult = knowledgeBase.searchByQuery(
            query = query,
            topK = maxResults * 3, // over-fetch to compensate for recent exclusion
            minSimilarity = minScore
        )

        if (searchResult.isEmpty()) return emptyList()

        val now = System.currentTimeMillis()
        val scored = searchResult.hits.mapNotNull { hit ->
            val seqId = hit.metadata["seqId"]?.toIntOrNull() ?: return@mapNotNull null

            // Skip recent turns
            if (seqId in recentSet) return@mapNotNull null

            // An absent or unknown role name falls back to USER instead of dropping the hit.
            val role = try {
                val roleStr = hit.metadata["role"] ?: "USER"
                MessageRole.valueOf(roleStr)
            } catch (_: Exception) {
                MessageRole.USER
            }

            // A missing or unparsable timestamp becomes 0, which makes the age enormous and the
            // recency score effectively 0.
            val turnTimestamp = hit.metadata["timestamp"]?.toLongOrNull() ?: 0L
            val ageMinutes = (now - turnTimestamp).toDouble() / 60_000.0
            // Halves every 30 minutes: a turn 30 minutes old scores 0.5, 60 minutes 0.25, and a
            // brand-new one 1.0.
            val recencyScore = exp(-ln(2.0) * ageMinutes / recencyHalfLifeMinutes).toFloat()
            // Weights sum to 1, so the score stays within 0..1. Example: similarity 0.6 and
            // recency 0.5 give 0.48 + 0.10 = 0.58.
            val blendedScore = semanticWeight * hit.similarity + recencyWeight * recencyScore

            ContextItem(
                seqId = seqId,
                role = role,
                content = hit.text,
                score = blendedScore,
                semanticSimilarity = hit.similarity
            )
        }

        return scored
            .sortedByDescending { it.score }
            .take(maxResults)
            .let { trimToBudget(it, maxContextChars) }
    }

    // Pending messages for lazy indexing
    @Volatile
    private var dirty = false
    private var pendingMessages: List<ConversationMessage>? = null

    /**
     * Rebuilds the index from the given history:
     * clears everything, then appends each message as a turn.
     */
    suspend fun indexMessages(messages: List<ConversationMessage>) {
        clear()
        for (m in messages) {
            appendTurn(m.role, m.content)
        }
    }

    /**
     * Replaces all history lazily; it is indexed on the next append or retrieve.
     */
    fun replaceMessages(messages: List<ConversationMessage>) {
        // This copies the list, so later changes to the caller's list do not alter what gets
        // indexed.
        pendingMessages = messages.toList()
        dirty = true
    }

    /**
     * 벡터 스토어와 턴 상태 초기화
     */
    suspend fun clear() {
        knowledgeBase.clearAll()
        indexedIds.clear()
        recentSeqs.clear()
        nextSeq = 0
        dirty = false
        pendingMessages = null
    }

    /**
     * 현재 인덱싱된 턴 수
     */
    fun count(): Int {
        // This blocks the calling thread until the count is available.
        return runBlocking {
            knowledgeBase.count()
        }
    }

    /**
     * Lightweight extraction for frequently referenced tokens in conversation.
     * Keeps vocabulary stable across amounts, dates, and units.
     */
    fun extractFacts(text: String): Map<String, String> {
        val result = linkedMapOf<String, String>()

        // Date-like tokens
        var idx = 0
        // The counter is shared with the amount loop, so keys run date_0, date_1, then num_2
        // onward.
        datePattern.findAll(text).forEach { match ->
            result["date_${idx++}"] = match.value
        }

        // Numeric + unit tokens (numbering continues after the dates)
        amountPattern.findAll(text)
            .map { it.value.trim() }
            .filter { token ->
                token.count { it.isDigit() } >= 2 && token !in result.values
            }
            .distinct()
            .take(12)
            .forEach { token ->
                result["num_${idx++}"] = token
            }

        return result
    }

    private fun trimToBudget(items: List<ContextItem>, maxChars: Int): List<ContextItem> {
        val out = mutableListOf<ContextItem>()
        var total = 0
        for (item in items) {
            // Stops at the first item that would exceed the budget, even if a later, shorter item
            // would fit. An oversized top item yields an empty list.
            val grown = total + item.content.length
            if (grown > maxChars) break
            out.add(item)
            total = grown
        }
        return out
    }
}
