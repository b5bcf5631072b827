package io.soltemex.governor

import io.soltemex.knowledge.Document
import io.soltemex.knowledge.KnowledgePipeline
import io.soltemex.knowledge.chunk.FixedSizeChunker
import io.soltemex.knowledge.embedding.EmbeddingProvider
import io.soltemex.knowledge.retrieval.RetrievedDocument
import io.soltemex.knowledge.vector.InMemoryVectorStore
import kotlin.collections.ArrayDeque
import kotlin.math.exp
import kotlin.math.ln

/**
 * Session Vector Index
 *
 * A lightweight, per-session vector index that indexes conversation turns
 * on arrival. Enables semantic recall of past conversation turns that are
 * not among the most recent ones.
 *
 * Design:
 * - In-memory only (no persistence)
 * - Index on arrival
 * - Deferred rebuild from a given history
 * - Recall merges similarity (0.8) + recency (0.2)
 * - Budget: top-8 turns, max 2400 chars
 */
class SessionVectorIndex(
    private val embeddingProvider: EmbeddingProvider,
    private val sessionId: String,
) {
    private val vectorStore = InMemoryVectorStore("session-vector-$sessionId")
    private val pipeline = KnowledgePipeline(
        embeddingProvider = embeddingProvider,
        vectorStore = vectorStore,
        chunker = FixedSizeChunker(chunkSize = 500, overlap = 50),
    )

    /**
     * SIMILARITY_WEIGHT and TURN_RECENCY_WEIGHT sum to 1.0.
     */
    companion object {
        /** Max turns to recall per mention */
        const val SESSION_RECALL_TOP_K = 8

        /** Min similarity score to qualify */
        const val SESSION_RECALL_MIN_SCORE = 0.25f

        /** Char budget for session recall context block */
        const val SESSION_RECALL_BUDGET_CHARS = 2400

        /** Similarity weight in merge scoring */
        const val SIMILARITY_WEIGHT = 0.8f

        /** Recency weight in merge scoring */
        const val TURN_RECENCY_WEIGHT = 0.2f

        /** Doc ID prefix for all session turns */
        const val SOURCE_PREFIX = "session-turn:"

        /** Half-life in minutes for recency decay */
        private const val RECENCY_HALF_LIFE_MINUTES = 30.0

        /** Max content length per turn to avoid embedding dilution */
        private const val TURN_CONTENT_CAP = 1500

        // === Regex patterns for extractNumericFacts ===

        /**
         * Numeric fact regex: matches currency values and number+unit patterns.
         *
         * Handles: $80/平方米, ¥1200, €50, £30, ₩1000, 80m², 10GB, 20台, 50人, 3日, etc.
         */
        @Suppress("RegExpRedundantEscape")
        val NUMERIC_FACT_PATTERN = Regex(
            // Currency prefix: $ ¥ € £ ₩ etc before digits
            // Or: digits followed by unit suffix
            """[\$€£¥₩]?\d[\d,.]*\d[^\s\d,.;:!?()\[\]{}"'<>|、。，．・「」『』]{0,4}""" +
            """|[\$€£¥₩]?\d{1,2}[^\s\d,.;:!?()\[\]{}"'<>|、。，．・「」『』]{1,4}"""
        )

        /**
         * Date pattern: captures ISO-style dates (2026-02-22, 2026/02/22, 2026.02.22).
         */
        @Suppress("RegExpRedundantEscape")
        val DATE_PATTERN_ISO = Regex(
            """\d{4}[-/.]\d{1,2}[-/.]\d{1,2}"""
        )
    }

    /**
     * Tracking: which document IDs are currently indexed.
     */
    private val indexedDocIds = mutableSetOf<String>()

    /**
     * Seq IDs in indexing order; the most recent ones are excluded from recall.
     */
    private val recentSeqIds = ArrayDeque<Int>()

    /**
     * Counter for generating unique document IDs within this session.
     */
    private var nextSeqId = 0

    /**
     * Pending rebuild flag (set by markNeedsRebuild).
     */
    @Volatile private var needsRebuild = false

    /**
     * Pending rebuild data (set by markNeedsRebuild, consumed by the next indexTurn/recall).
     */
    private var pendingHistory: List<ConversationMessage>? = null

    /**
     * Index a single conversation turn.
     *
     * Extracts numeric facts from the turn and enriches the document content.
     * Indexing failures are caught and logged; they do not propagate.
     *
     * @param role Message role (USER or ASSISTANT)
     * @param content Message content
     */
    suspend fun indexTurn(role: MessageRole, content: String) {
        // Handle pending rebuild (markNeedsRebuild was called)
        if (needsRebuild) {
            // rebuildFromHistory calls clear(), which resets needsRebuild before its nested
            // indexTurn calls, so they do not start another rebuild.
            pendingHistory?.let { rebuildFromHistory(it) }
            needsRebuild = false
            pendingHistory = null
        }

        // Taken before ingest, so a failed ingest leaves a gap in seq IDs; recentSeqIds holds only
        // turns that were indexed.
        val seqId = nextSeqId++
        val docId = "${SOURCE_PREFIX}${sessionId}:${seqId}"

        // Build enriched content: turn text + extracted numeric facts
        val enrichedContent = buildString {
            // Role and seq number are part of the embedded text as well as the metadata.
            append("[${role.name}] (Seq $seqId)").append('\n')
            // Cap original content to avoid embedding dilution
            append(content.take(TURN_CONTENT_CAP)).append('\n')
            // Append extracted numeric facts
            val facts = extractNumericFacts(content)
            if (facts.isNotEmpty()) {
                append("--- Extracted Data ---").append('\n')
                // Entries come out in insertion order: dates first, then numeric matches.
                for ((k, v) in facts) { append("$k: $v").append('\n') }
            }
        }

        // The timestamp is the indexing time, so turns re-indexed by a rebuild all look fresh to
        // the recency score.
        val doc = Document(
            id = docId,
            content = enrichedContent,
            title = "Seq $seqId (${role.name})",
            metadata = mapOf(
                "seqId" to seqId.toString(),
                "role" to role.name,
                "sessionId" to sessionId,
                "timestamp" to System.currentTimeMillis().toString(),
            ),
        )

        try {
            pipeline.ingest(doc)
            // Only reached when ingest succeeds, so a failed turn is never tracked or protected.
            indexedDocIds.add(docId)
            recentSeqIds.addLast(seqId)
        } catch (e: Exception) {
            // Index failure is non-fatal: conversation continues without this turn
            println("[SESSION-VECTOR] Index failed for seq $seqId: ${e.message}")
        }
    }

    /**
     * Recall relevant past turns for a given query.
     *
     * @param query Current user input
     * @param excludeRecentCount Number of most recent turns to exclude
     * @return List of recalled turns, sorted by merged score (highest first) and cut to the char budget
     */
    suspend fun recall(query: String, excludeRecentCount: Int = 20): List<RecalledTurn> {
        // Handle pending rebuild
        if (needsRebuild) {
            pendingHistory?.let { rebuildFromHistory(it) }
            needsRebuild = false
            pendingHistory = null
        }

        // An empty index skips the embedding search entirely.
        if (pipeline.size() == 0) return emptyList()

        // Build set of protected Seq IDs (most recent N turns)
        val protectedSeqIds = recentSeqIds.takeLast(excludeRecentCount).toSet()

        // Over-retrieve, then filter
        val result = pipeline.search(
            query = query,
            topK = SESSION_RECALL_TOP_K * 3,
            scoreThreshold = SESSION_RECALL_MIN_SCORE,
        )

        // When nothing passes the 0.25 threshold, the result is empty.
        if (result.isEmpty()) return emptyList()

        val currentTime = System.currentTimeMillis()

        // Fetches 24 candidates so that 8 can remain after the protected recent turns are dropped.
        return result.results
            .mapNotNull { doc -> toRecalledTurn(doc, currentTime, protectedSeqIds) }
            .sortedByDescending { it.score }
            .take(SESSION_RECALL_TOP_K)
            .let { applyBudget(it, SESSION_RECALL_BUDGET_CHARS) }
    }

    private fun toRecalledTurn(
        doc: RetrievedDocument,
        currentTime: Long,
        protectedSeqIds: Set<Int>,
    ): RecalledTurn? {
        // Documents without a numeric seqId cannot be matched against the protected set, so they
        // are dropped.
        val seqIdStr = doc.metadata["seqId"] ?: return null
        val seqId = seqIdStr.toIntOrNull() ?: return null

        // Skip protected (most recent) turns
        if (seqId in protectedSeqIds) return null

        // A missing or unknown role is reported as USER instead of failing the recall.
        val roleStr = doc.metadata["role"] ?: "USER"
        val role = try {
            MessageRole.valueOf(roleStr)
        } catch (_: Exception) {
            MessageRole.USER
        }

        val timestampStr = doc.metadata["timestamp"]
        val timestamp = timestampStr?.toLongOrNull() ?: 0L
        val ageMinutes = (currentTime - timestamp).toDouble() / 60_000.0
        // Halves every 30 minutes: age 0 gives 1.0, 30 minutes gives 0.5, 60 minutes gives 0.25. A
        // missing timestamp counts as 0, so the age runs from the epoch and recency is effectively
        // 0.
        val recency = exp(-ln(2.0) * ageMinutes / RECENCY_HALF_LIFE_MINUTES).toFloat()
        // Example: similarity 0.6 at 30 minutes old gives 0.8 * 0.6 + 0.2 * 0.5 = 0.58. The
        // weights sum to 1, so recency only reorders turns of similar score.
        val mergeScore = SIMILARITY_WEIGHT * doc.score + TURN_RECENCY_WEIGHT * recency

        return RecalledTurn(
            seqId = seqId,
            role = role,
            content = doc.content,
            score = mergeScore,
            rawSimilarity = doc.score,
        )
    }

    /**
     * Mark that the index needs to be rebuilt.
     *
     * The actual rebuild is deferred until indexTurn()/recall() is called.
     * The history is cached and drained on the next indexTurn() or recall() call.
     *
     * @param history Full conversation history to re-index on next access
     */
    fun markNeedsRebuild(history: List<ConversationMessage>) {
        // Copied so that changes to the caller's list after this call do not alter what gets
        // re-indexed.
        pendingHistory = history.toList() // defensive copy
        // Set after pendingHistory, so a reader that sees the flag also finds the history.
        needsRebuild = true
    }

    /**
     * Clear the index entirely.
     */
    suspend fun clear() {
        pipeline.clearAll()
        indexedDocIds.clear()
        recentSeqIds.clear()
        // Restarts at 0 so that a rebuild numbers turns from the start of the given history.
        nextSeqId = 0
        needsRebuild = false
        pendingHistory = null
    }

    /**
     * Rebuild the index from a given history.
     */
    suspend fun rebuildFromHistory(history: List<ConversationMessage>) {
        clear()
        for (msg in history) {
            indexTurn(msg.role, msg.content)
        }
    }

    /**
     * Get the current size of the underlying pipeline.
     */
    fun size(): Int = kotlinx.coroutines.runBlocking { pipeline.size() }

    /**
     * Extract numeric facts from text.
     *
     * Captures currency amounts, measurements, and counts that standard
     * embeddings dilute. Used to enrich turn documents during indexing,
     * so numeric data is findable by vector search.
     *
     * Also handles ISO date patterns (2026-02-22).
     *
     * Date matches are added first; numeric matches equal to an already
     * extracted value are skipped, and at most 12 numeric matches are kept.
     *
     * @param text Source text (e.g., turn content)
     * @return Map of "category_N" → matched string
     */
    fun extractNumericFacts(text: String): Map<String, String> {
        val facts = mutableMapOf<String, String>()
        // One counter across both loops keeps keys unique, e.g. date_0, num_1, num_2.
        var idx = 0

        // Date patterns first (ISO: 2026-02-22)
        DATE_PATTERN_ISO.findAll(text)
            .forEach { match -> facts["date_${idx++}"] = match.value }

        // Numeric + currency patterns
        NUMERIC_FACT_PATTERN.findAll(text)
            .map { it.value }
            .filter { it !in facts.values }
            .distinct()
            .take(12)
            .forEach { m -> facts["num_${idx++}"] = m }

        return facts
    }

    /**
     * Apply character budget to recalled turns.
     */
    private fun applyBudget(turns: List<RecalledTurn>, maxChars: Int): List<RecalledTurn> {
        val result = mutableListOf<RecalledTurn>()
        var totalChars = 0

        for (turn in turns) {
            // Only content length counts toward the budget, including the header and extracted
            // data lines.
            val turnChars = turn.content.length
            // Stops at the first turn that does not fit; later, shorter turns are not tried. A
            // first turn longer than 2400 chars yields an empty list.
            if (totalChars + turnChars > maxChars) break
            result.add(turn)
            totalChars += turnChars
        }
        return result
    }
}
