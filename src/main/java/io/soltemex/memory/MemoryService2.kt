package io.soltemex.memory

import io.soltemex.governor.ConversationSession2
import io.soltemex.governor.MessageRole
import io.soltemex.knowledge.Document2
import io.soltemex.knowledge.KnowledgeIndexer
import kotlin.math.exp
import kotlin.math.ln
import kotlinx.coroutines.runBlocking

/**
 * MemoryService2 — long-term user memory.
 *
 * Manages profile loading, semantic search, context building,
 * memory CRUD, and session episode saving.
 *
 * Memory entries are embedded into the shared vector store using
 * document ids "memory:{id}" and scope "user:{userId}".
 *
 * Recency-biased search — hybrid scoring formula:
 *   finalScore = SEMANTIC_WEIGHT * similarity + RECENCY_WEIGHT * recencyWeight
 *   Exponential decay with HALF_LIFE_DAYS=14.
 */
class MemoryService2(
    private val store: MemoryEntryStore,
    /** Optional; may be set later. */
    @Volatile var vectorStore: KnowledgeIndexer? = null
) {
    companion object {
        const val MEMORY_PREFIX = "memory:"

        // recency weighting constants
        const val HALF_LIFE_DAYS        = 14.0
        const val SEMANTIC_WEIGHT       = 0.7f
        const val RECENCY_WEIGHT        = 0.3f
        const val MIN_SIMILARITY        = 0.15f
        const val DEFAULT_TOP_K         = 10

        const val DEFAULT_RECENT_LIMIT   = 5
        const val DEFAULT_ACTIVITY_LIMIT = 5
        const val MAX_PROMPT_CHARS       = 2400
        const val MAX_ACTIVITY_CHARS     = 600
    }

    // ========================================================================
    // Context Building
    // ========================================================================

    /**
     * Semantic search over user's memories via the shared vector store.
     * Falls back to keyword search when no vector store is set or the search fails.
     * Hybrid scoring = 0.7 * semantic + 0.3 * recency
     */
    suspend fun searchSimilar(userId: Long, query: String, topK: Int = 5): List<MemoryEntry> {
        val indexer = vectorStore
            ?: return store.searchByKeyword(userId, query, topK)

        // Always fetches DEFAULT_TOP_K hits, because filtering below can drop some before trimming
        // to topK. A topK above 10 still yields at most 10 entries.
        val searchResult = indexer.searchScoped(
            query    = query,
            userId   = userId,
            topK     = DEFAULT_TOP_K,
            minScore = MIN_SIMILARITY
        )

        if (searchResult.isFailure) {
            return store.searchByKeyword(userId, query, topK)
        }

        val now = System.currentTimeMillis()

        return searchResult.hits
            .filter { it.documentId.startsWith(MEMORY_PREFIX) }
            .mapNotNull { hit ->
                val memoryId = hit.documentId.removePrefix(MEMORY_PREFIX).toLongOrNull() ?: return@mapNotNull null
                val entry = store.findById(memoryId) ?: return@mapNotNull null
                // The index can still return entries that were deactivated or belong to someone
                // else, so each hit is re-checked against the store.
                if (!entry.isActive || entry.userId != userId) return@mapNotNull null
                val recency = computeRecencyWeight(now, entry.createdAt)
                // Worked example: similarity 0.8 and an entry 14 days old give 0.7 * 0.8 + 0.3 *
                // 0.5 = 0.71, so a fresher but weaker hit can outrank an older, closer one.
                entry to (SEMANTIC_WEIGHT * hit.score + RECENCY_WEIGHT * recency)
            }
            .sortedByDescending { it.second }
            .take(topK)
            .map { it.first }
    }

    /**
     * Load profile entries for a user (always included in context).
     */
    fun loadProfile(userId: Long): List<MemoryEntry> {
        return store.listByUser(userId, type = LongTermMemoryType.PROFILE, activeOnly = true, limit = 20)
    }

    /**
     * Build the long-term memory context string.
     *
     * Budgets:
     * - PROFILE + semantic search hits share MAX_PROMPT_CHARS, rich format.
     * - recent 3 days of ACTIVITY may use MAX_ACTIVITY_CHARS more, compact format.
     */
    suspend fun buildContext(userId: Long, query: String): String {
        val profile = loadProfile(userId)

        val similar = searchSimilar(userId, query, topK = 5)

        var budget = MAX_PROMPT_CHARS
        val sb = mutableListOf<String>()

        for (p in profile) {
            val line = "[프로필] ${p.title}: ${p.content.take(200)}"
            // Stops at the first line that does not fit. Later, shorter entries are dropped rather
            // than tried.
            if (budget - line.length < 0) break
            sb.add(line)
            budget -= line.length
        }

        for (s in similar) {
            // PROFILE entries are already added above, and ACTIVITY gets its own compact section
            // below, so both are skipped to avoid listing an entry twice.
            if (s.type == LongTermMemoryType.PROFILE || s.type == LongTermMemoryType.ACTIVITY) continue
            val line = "[${formatDate(s.createdAt)}] ${s.title}: ${s.content.take(200)}"
            if (budget - line.length < 0) break
            sb.add(line)
            budget -= line.length
        }

        // The 1000L literal makes the arithmetic Long, so it cannot overflow Int.
        val threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        val recentSearch = store.listByDateRange(
            userId  = userId,
            type    = LongTermMemoryType.ACTIVITY,
            from    = threeDaysAgo,
            to      = now,
            limit   = DEFAULT_RECENT_LIMIT
        )

        for (r in recentSearch) {
            val line = "[${formatDate(r.createdAt)}] ${r.title}"
            // Activity lines may use up to MAX_ACTIVITY_CHARS beyond what is left of the shared
            // budget, so budget can go negative here.
            if (budget + MAX_ACTIVITY_CHARS - line.length < 0) break
            sb.add(line)
            budget -= line.length
        }

        // Returns an empty string when nothing was added.
        return if (sb.isEmpty()) "" else sb.joinToString("\n")
    }

    // ========================================================================
    // Activity Queries
    // ========================================================================

    /**
     * Record a user activity.
     */
    fun recordActivity(userId: Long, title: String, detail: String, source: String? = null): MemoryEntry {
        return saveEntry(
            userId   = userId,
            content  = detail,
            title    = title,
            type     = LongTermMemoryType.ACTIVITY,
            source   = LongTermMemorySource.AUTO_EXTRACT,
            sourceRef = source
        )
    }

    /**
     * Search activity entries by keyword + date range.
     */
    fun searchActivities(
        userId: Long,
        keyword: String? = null,
        days: Int = 7,
        limit: Int = 30
    ): List<MemoryEntry> {
        val now = System.currentTimeMillis()
        // The conversion to Long comes before the multiply. For example, 30 days is 2,592,000,000
        // ms, which is larger than Int.MAX_VALUE.
        val from = now - days.toLong() * 24 * 60 * 60 * 1000
        val all = store.listByDateRange(
            userId = userId,
            type   = LongTermMemoryType.ACTIVITY,
            from   = from,
            to     = now,
            limit  = limit
        )
        // The keyword is matched only within the `limit` entries already fetched, so older matches
        // inside the window can be missed.
        if (keyword.isNullOrBlank()) return all
        val kw = keyword.lowercase()
        return all.filter {
            it.title.lowercase().contains(kw) ||
            it.content.lowercase().contains(kw)
        }
    }

    // ========================================================================
    // CRUD & Extraction
    // ========================================================================

    /**
     * Save a new memory entry.
     * For PROFILE/SEMANTIC: always performs exact-title duplicate check,
     * and also replaces the entries listed in duplicateIds.
     */
    fun saveEntry(
        userId: Long,
        content: String,
        title: String,
        type: LongTermMemoryType,
        source: LongTermMemorySource,
        sourceRef: String? = null,
        duplicateIds: Set<Long> = emptySet()
    ): MemoryEntry {
        // ACTIVITY and EPISODE entries are never deduplicated.
        if (type == LongTermMemoryType.PROFILE || type == LongTermMemoryType.SEMANTIC) {
            // Duplicates are removed before the insert, so the new entry can never match itself.
            replaceDuplicates(userId, title, type, duplicateIds)
        }

        val entry = store.insert(
            MemoryEntry(
                userId    = userId,
                type      = type,
                source    = source,
                title     = title,
                content   = content,
                sessionId = sourceRef
            )
        )
        syncEntry(entry)
        return entry
    }

    /**
     * Remove old entries that duplicate the new title.
     * Two passes:
     *   P1: exact case-insensitive title match (always performed).
     *   P2: LLM-flagged IDs from duplicateIds (supplements P1).
     */
    private fun replaceDuplicates(
        userId: Long,
        title: String,
        type: LongTermMemoryType,
        duplicateIds: Set<Long>
    ) {
        // Only the first 100 active entries of this type are checked for duplicates.
        val candidates = store.listByUser(userId, type = type, activeOnly = true, limit = 100)

        for (candidate in candidates) {
            // P1: Exact title match — code-level guarantee
            if (candidate.title.equals(title, ignoreCase = true)) {
                // deleteEntry re-checks ownership and also removes the document from the vector
                // index.
                deleteEntry(userId, candidate.id)
                println("[MEMORY-DEDUP] Exact title match replaced: '${candidate.title}'")
                // The continue stops an entry that matches both passes from being deleted twice.
                continue
            }
            // P2: LLM-judged semantic duplicate
            if (candidate.id in duplicateIds) {
                deleteEntry(userId, candidate.id)
                println("[MEMORY-DEDUP] LLM judged replaced: '${candidate.title}' → '$title'")
            }
        }
    }

    /**
     * Load persisted entries for a user by type.
     */
    fun loadEntries(userId: Long, type: LongTermMemoryType, limit: Int = 100): List<MemoryEntry> {
        return store.listByUser(userId, type = type, activeOnly = true, limit = limit)
    }

    /**
     * List active entries for a user, optionally filtered by type.
     */
    fun listEntries(userId: Long, type: LongTermMemoryType? = null, limit: Int = 50): List<MemoryEntry> {
        return store.listByUser(userId, type = type, activeOnly = true, limit = limit)
    }

    /**
     * Delete (soft) a memory entry.
     */
    fun deleteEntry(userId: Long, entryId: Long): Boolean {
        val existing = store.findById(entryId) ?: return false
        if (existing.userId != userId) return false
        vectorStore?.let { indexer ->
            runBlocking {
                try {
                    indexer.deleteDocument("${MEMORY_PREFIX}${entryId}")
                } catch (_: Exception) { }
            }
        }
        return store.deactivate(entryId)
    }

    /**
     * Delete all memory entries for a user (full reset).
     */
    fun deleteAllEntries(userId: Long): Int {
        // Delete from vector store
        val entries = store.listByUser(userId, activeOnly = true, limit = 1000)
        // At most 1000 documents are removed from the index here. Any leftover hits are filtered
        // out at search time.
        vectorStore?.let { indexer ->
            runBlocking {
                for (entry in entries) {
                    try {
                        indexer.deleteDocument("${MEMORY_PREFIX}${entry.id}")
                    } catch (_: Exception) { }
                }
            }
        }
        // Soft-delete all from DB
        return store.deactivateAllByUser(userId)
    }

    /**
     * Save a session episode built from the session's note and recent user messages.
     */
    fun saveSessionSummary(session: ConversationSession2, summary: String?): MemoryEntry? {
        val userId = session.userId ?: return null
        if (session.history.isEmpty() && session.conversationSummary == null) return null

        val text = buildSessionText(session)
        if (text.isBlank()) return null

        val firstUserMsg = session.history.firstOrNull { it.role == MessageRole.USER }
        // The title comes from the summary first, then the first user message cut to 80 chars,
        // then a fixed label.
        val title = summary ?: firstUserMsg?.content?.take(80) ?: "대화 세션"

        val entry = store.insert(
            MemoryEntry(
                userId    = userId,
                type      = LongTermMemoryType.EPISODE,
                source    = LongTermMemorySource.SESSION_END,
                title     = title.take(200),
                content   = text,
                sessionId = session.sessionId
            )
        )
        syncEntry(entry)
        return entry
    }

    // ========================================================================
    // Backfill & Real-time Sync
    // ========================================================================

    /**
     * Embed up to 200 not yet synced entries into the vector store.
     */
    suspend fun syncToVectorStore(): Int {
        val indexer = vectorStore ?: return 0
        // Each call handles at most 200 entries, so a large backlog needs several calls.
        val entries = store.listUnsyncedEntries(limit = 200)
        if (entries.isEmpty()) return 0

        var synced = 0
        for (entry in entries) {
            try {
                indexer.ingest(entry.toKnowledgeDocument())
                // An entry is marked synced only after ingest succeeds. Failed entries stay
                // unsynced and are retried by the next backfill.
                store.markEmbeddingSynced(entry.id)
                synced++
            } catch (e: Exception) {
                println("[MEMORY-SYNC] Failed to embed memory ${entry.id}: ${e.message}")
            }
        }
        if (synced > 0) {
            println("[MEMORY-SYNC] Synced $synced/${entries.size} entries to vector store")
        }
        return synced
    }

    private fun syncEntry(entry: MemoryEntry) {
        val indexer = vectorStore ?: return
        try {
            // runBlocking blocks the calling thread, because saveEntry is not a suspend function.
            // On failure the entry stays unsynced and is picked up later by syncToVectorStore.
            runBlocking {
                indexer.ingest(entry.toKnowledgeDocument())
                store.markEmbeddingSynced(entry.id)
            }
        } catch (e: Exception) {
            println("[MEMORY-SYNC] Real-time sync failed for ${entry.id}: ${e.message}")
        }
    }

    private fun MemoryEntry.toKnowledgeDocument(): Document2 {
        return Document2(
            id      = "${MEMORY_PREFIX}${this.id}",
            content = "${title}\n${content}",
            title   = title,
            metadata = mapOf(
                "scope"        to "user:${this.userId}",
                "memoryType"   to type.name,
                "memoryId"     to this.id.toString(),
                "memorySource" to source.name
            )
        )
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    /**
     * Recency weight using exponential decay.
     * weight = exp(-λ * ageDays), where λ = ln(2) / HALF_LIFE_DAYS
     * At 14 days: ~0.5, at 28 days: ~0.25, at 56 days: ~0.0625
     */
    private fun computeRecencyWeight(now: Long, createdAt: Long): Float {
        val ageMs = now - createdAt
        val ageDays = ageMs.toDouble() / 86_400_000
        // A createdAt later than now gives a negative age and a weight above 1, which the clamp
        // caps at 1. At 7 days the weight is about 0.707.
        return exp(-ln(2.0) * ageDays / HALF_LIFE_DAYS).toFloat().coerceIn(0f, 1f)
    }

    private fun formatDate(millis: Long): String {
        // Calendar uses the JVM default time zone, so the printed dates follow server local time.
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = millis
        return "%04d-%02d-%02d".format(
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH)
        )
    }

    private fun buildSessionText(session: ConversationSession2): String {
        val parts = mutableListOf<String>()

        session.conversationSummary?.let { if (it.isNotBlank()) parts.add(it) }

        val userMsgs = session.history.filter { it.role == MessageRole.USER }
        // Only the last 5 user messages are kept, each cut to 200 chars. The whole text is capped
        // at 4000 chars.
        val recentUser = userMsgs.takeLast(5)
        if (recentUser.isNotEmpty()) {
            parts.add("최근 대화:\n" + recentUser.joinToString("\n") { "- ${it.content.take(200)}" })
        }

        return parts.joinToString("\n\n").take(4000)
    }
}
