/*
 * Manages a user's long-term memories: it saves them, deduplicates profile and semantic facts,
 * recalls them for a query, and turns them into a context block for a system prompt. Each saved
 * entry goes to the MemoryStore and, when a KnowledgePipeline is set, is also ingested as a
 * Document with the id "memory:<id>". Recall and deletion both depend on that same id form. Recall
 * blends vector relevance with an exponential recency decay, and falls back to keyword search when
 * no pipeline is set or the search finds nothing. Entries whose vector sync fails stay unmarked,
 * and the batch syncEmbeddings path ingests them later.
 */
package io.soltemex.memory

import io.soltemex.governor.ConversationSession
import io.soltemex.governor.MessageRole
import io.soltemex.knowledge.Document
import io.soltemex.knowledge.KnowledgePipeline
import java.util.Calendar
import kotlin.math.exp
import kotlin.math.ln

/**
 * MemoryService
 *
 * 장기 기억의 추출, 저장, 조회를 총괄하는 서비스.
 * KnowledgePipeline과 연동하여 벡터 검색 지원.
 */
class MemoryService(
    private val store: MemoryStore,
    @Volatile var knowledgePipeline: KnowledgePipeline? = null
) {
    /**
     * RELEVANCE_WEIGHT and RECENCY_WEIGHT add up to 1.0, so the blended score stays within 0..1
     * whenever the relevance score does. The character budgets limit the context text, and the
     * activity budget is added on top of the main one.
     */
    companion object {
        const val MEMORY_SOURCE_PREFIX = "memory:"
        const val RECENCY_HALF_LIFE_DAYS = 14.0
        const val RELEVANCE_WEIGHT = 0.7f
        const val RECENCY_WEIGHT = 0.3f
        const val MIN_SCORE_THRESHOLD = 0.15f
        const val SEARCH_TOP_K = 10
        const val INJECT_MAX = 5
        const val ACTIVITY_INJECT_MAX = 5
        const val TOKEN_BUDGET_CHARS = 2400
        const val ACTIVITY_BUDGET_CHARS = 600
    }

    // === 기억 조회 ===

    /**
     * 벡터 검색 기반 기억 회상.
     * 벡터 미지원 시 키워드 검색 폴백.
     */
    suspend fun recall(userId: Long, query: String, topK: Int = INJECT_MAX): List<MemoryEntry> {
        // The volatile field is read once into a local, so one call uses a single pipeline even if
        // another thread swaps it.
        val pipeline = knowledgePipeline
        if (pipeline == null) {
            return store.searchByKeyword(userId, query, topK)
        }

        // It fetches SEARCH_TOP_K (10) candidates rather than topK, which leaves room for hits
        // that the prefix, ownership and active filters below drop.
        val result = pipeline.searchScoped(query, userId = userId, topK = SEARCH_TOP_K, minScore = MIN_SCORE_THRESHOLD)

        if (result.isEmpty()) {
            return store.searchByKeyword(userId, query, topK)
        }

        val now = System.currentTimeMillis()
        return result.results
            .filter { it.sourceId.startsWith(MEMORY_SOURCE_PREFIX) }
            .mapNotNull { doc ->
                val memoryId = doc.sourceId.removePrefix(MEMORY_SOURCE_PREFIX).toLongOrNull() ?: return@mapNotNull null
                // Only the id in sourceId links a vector hit to an entry, so the owner check drops
                // hits that belong to other users.
                val entry = store.findById(memoryId)?.takeIf { it.userId == userId } ?: return@mapNotNull null
                if (!entry.isActive) return@mapNotNull null
                // Example: relevance 0.8 on a 14-day-old entry gives 0.7*0.8 + 0.3*0.5 = 0.71. A
                // fresh entry with the same relevance gives 0.86.
                val recency = computeRecencyScore(now, entry.createdAt)
                // 최종 점수는 여기서 계산하되, MemoryEntry 자체에 저장하지는 않고 정렬에만 사용
                entry to (RELEVANCE_WEIGHT * doc.score + RECENCY_WEIGHT * recency)
            }
            .sortedByDescending { it.second }
            .take(topK)
            .map { it.first }
    }

    /**
     * 프로필 로드
     */
    fun loadProfiles(userId: Long): List<MemoryEntry> {
        return store.listByUser(userId, type = LongTermMemoryType.PROFILE, activeOnly = true, limit = 20)
    }

    /**
     * 시스템 프롬프트 주입용 컨텍스트 문자열 빌드
     */
    suspend fun buildMemoryContext(userId: Long, query: String): String {
        val profiles = loadProfiles(userId)
        val searched = recall(userId, query, INJECT_MAX)

        val lines = mutableListOf<String>()
        var charCount = 0

        // Each line counts only its own length toward the budget. The newline separators are not
        // counted, and entry content is cut to 200 characters.
        for (entry in profiles) {
            val line = "[프로필] ${entry.title}: ${entry.content.take(200)}"
            // break stops at the first line that overflows, so later, shorter lines are not tried.
            if (charCount + line.length > TOKEN_BUDGET_CHARS) break
            lines.add(line)
            charCount += line.length
        }

        for (entry in searched) {
            // ACTIVITY는 아래 별도 섹션에서 처리
            if (entry.type == LongTermMemoryType.PROFILE || entry.type == LongTermMemoryType.ACTIVITY) continue
            val dateStr = formatDate(entry.createdAt)
            val line = "[$dateStr] ${entry.title}: ${entry.content.take(200)}"
            if (charCount + line.length > TOKEN_BUDGET_CHARS) break
            lines.add(line)
            charCount += line.length
        }

        // 최근 활동 추가 (최대 ACTIVITY_INJECT_MAX건, ACTIVITY_BUDGET_CHARS 예산 내)
        val recentActivities = store.listByDateRange(
            userId, LongTermMemoryType.ACTIVITY,
            fromMs = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L, // 최근 3일
            toMs = System.currentTimeMillis(),
            limit = ACTIVITY_INJECT_MAX
        )
        // The limit here is cumulative (2400 + 600 = 3000). If profiles and recalled entries used
        // 1000 characters, activity lines may use up to 2000.
        for (entry in recentActivities) {
            val dateStr = formatDate(entry.createdAt)
            val line = "[$dateStr] ${entry.title}"
            if (charCount + line.length > TOKEN_BUDGET_CHARS + ACTIVITY_BUDGET_CHARS) break
            lines.add(line)
            charCount += line.length
        }

        return if (lines.isEmpty()) "" else lines.joinToString("\n")
    }

    /**
     * 활동 기록
     */
    fun logActivity(userId: Long, title: String, content: String, sessionId: String? = null): MemoryEntry {
        return remember(
            userId = userId,
            content = content,
            title = title,
            type = LongTermMemoryType.ACTIVITY,
            source = LongTermMemorySource.AUTO_EXTRACT,
            sessionId = sessionId
        )
    }

    /**
     * 활동 검색
     */
    fun searchActivities(userId: Long, keyword: String? = null, daysBack: Int = 7, limit: Int = 30): List<MemoryEntry> {
        val now = System.currentTimeMillis()
        // daysBack is converted to Long before multiplying, so the millisecond span cannot
        // overflow Int. For example, 7 days is 604,800,000 ms.
        val fromMs = now - daysBack.toLong() * 24 * 60 * 60 * 1000
        val entries = store.listByDateRange(userId, LongTermMemoryType.ACTIVITY, fromMs, now, limit)
        if (keyword.isNullOrBlank()) return entries
        // Matching is a case-insensitive substring test on title or content, and it runs only over
        // the entries already limited by date and count.
        val kw = keyword.lowercase()
        return entries.filter { it.title.lowercase().contains(kw) || it.content.lowercase().contains(kw) }
    }

    // === 기억 저장 ===

    /**
     * 기억 저장 + 벡터 동기화.
     *
     * PROFILE/SEMANTIC 타입 저장 시: 동일 title의 기존 활성 엔트리를 자동으로 soft-delete (중복 방지)
     *
     * @param replaceIds LLM이 판단한 대체 대상 ID 집합 (PROFILE/SEMANTIC에서 기존 기억을 대체할 때)
     */
    fun remember(
        userId: Long,
        content: String,
        title: String,
        type: LongTermMemoryType,
        source: LongTermMemorySource,
        sessionId: String? = null,
        replaceIds: Set<Long> = emptySet()
    ): MemoryEntry {
        // PROFILE/SEMANTIC 타입: 기존 기억 정리 (exact title match + LLM 판단 replaceIds)
        if (type == LongTermMemoryType.PROFILE || type == LongTermMemoryType.SEMANTIC) {
            // Deduplication runs before the save. If it ran after, a title match would deactivate
            // the entry that was just stored.
            deduplicateExisting(userId, title, type, replaceIds)
        }

        val entry = store.save(
            MemoryEntry(
                userId = userId,
                type = type,
                source = source,
                title = title,
                content = content,
                sessionId = sessionId
            )
        )

        // The entry returned by the store is synced, so the vector document id uses the id the
        // store returned.
        syncSingleEntry(entry)
        return entry
    }

    /**
     * 기존 활성 기억 중 정리 대상 비활성화
     * 1. exact title match (대소문자 무시)
     * 2. LLM이 명시적으로 지정한 replaceIds
     */
    private fun deduplicateExisting(userId: Long, newTitle: String, type: LongTermMemoryType, replaceIds: Set<Long>) {
        // Only up to 100 active entries of the same type are checked. A title match wins, so an
        // entry that is also in replaceIds is forgotten once.
        val existing = store.listByUser(userId, type, activeOnly = true, limit = 100)
        for (old in existing) {
            // 1. Exact title match (대소문자 무시)
            if (old.title.equals(newTitle, ignoreCase = true)) {
                // forget also deletes the vector document, so a replaced memory no longer comes
                // back in recall.
                forget(userId, old.id)
                println("[MEMORY-DEDUP] Exact title match replaced: '${old.title}'")
                continue
            }
            // 2. LLM이 판단한 대체 대상
            if (old.id in replaceIds) {
                forget(userId, old.id)
                println("[MEMORY-DEDUP] LLM judged replaced: '${old.title}' → '$newTitle'")
            }
        }
    }

    /**
     * 활성 기억 목록
     */
    fun listActive(userId: Long, type: LongTermMemoryType, limit: Int = 100): List<MemoryEntry> {
        return store.listByUser(userId, type, activeOnly = true, limit = limit)
    }

    /**
     * 기억 삭제 (soft delete)
     */
    fun forget(userId: Long, memoryId: Long): Boolean {
        // A missing entry or one owned by another user returns false, and neither store is
        // touched.
        val entry = store.findById(memoryId) ?: return false
        if (entry.userId != userId) return false

        // 벡터 스토어에서도 삭제
        knowledgePipeline?.let { pipeline ->
            kotlinx.coroutines.runBlocking {
                try {
                    // If the vector deletion fails, the error is swallowed and the soft delete
                    // below still happens. The return value reflects only the store.
                    pipeline.deleteDocument("$MEMORY_SOURCE_PREFIX$memoryId")
                } catch (_: Exception) {
                    // 벡터 삭제 실패는 무시
                }
            }
        }
        return store.deactivate(memoryId)
    }

    /**
     * 전체 삭제
     */
    fun forgetAll(userId: Long): Int {
        // The vector cleanup uses this listing of up to 1000 active entries. The store's bulk
        // deactivation decides the returned count.
        val entries = store.listByUser(userId, activeOnly = true, limit = 1000)
        knowledgePipeline?.let { pipeline ->
            kotlinx.coroutines.runBlocking {
                for (entry in entries) {
                    try {
                        pipeline.deleteDocument("$MEMORY_SOURCE_PREFIX${entry.id}")
                    } catch (_: Exception) { }
                }
            }
        }
        return store.deactivateAllByUser(userId)
    }

    /**
     * 기억 목록 조회 (listByUser 위임)
     */
    fun listMemories(userId: Long, type: LongTermMemoryType? = null, limit: Int = 50): List<MemoryEntry> {
        return store.listByUser(userId, type, activeOnly = true, limit = limit)
    }

    // === 세션 종결 요약 (EPISODE) ===

    fun summarizeSession(session: ConversationSession, sessionTitle: String? = null): MemoryEntry? {
        // It returns null for an anonymous session, for a session with no history and no summary,
        // or when the built content is blank.
        val userId = session.userId ?: return null
        if (session.history.isEmpty() && session.conversationSummary == null) return null

        val content = buildSessionContent(session)
        if (content.isBlank()) return null

        // The title comes from the explicit title, or else the first 80 characters of the first
        // user message, or else a fixed label. It is then cut to 200 characters. Episodes skip the
        // deduplication that remember applies.
        val title = sessionTitle
            ?: session.history.firstOrNull { it.role == MessageRole.USER }
                ?.content?.take(80) ?: "대화 세션"

        val entry = store.save(
            MemoryEntry(
                userId = userId,
                type = LongTermMemoryType.EPISODE,
                source = LongTermMemorySource.SESSION_END,
                title = title.take(200),
                content = content,
                sessionId = session.sessionId
            )
        )

        syncSingleEntry(entry)
        return entry
    }

    // === 벡터 동기화 ===

    /**
     * 배치 벡터 동기화
     */
    suspend fun syncEmbeddings(): Int {
        val pipeline = knowledgePipeline ?: return 0
        // At most 200 entries are handled per call. A failed entry is logged and left unmarked, so
        // a later run retries it.
        val unsynced = store.listUnsyncedEntries(200)
        if (unsynced.isEmpty()) return 0

        var count = 0
        for (entry in unsynced) {
            try {
                val doc = entry.toDocument()
                pipeline.ingest(doc)
                store.markEmbeddingSynced(entry.id)
                count++
            } catch (e: Exception) {
                println("[MEMORY-SYNC] Failed to embed memory ${entry.id}: ${e.message}")
            }
        }

        if (count > 0) {
            println("[MEMORY-SYNC] Synced $count/${unsynced.size} entries to vector store")
        }
        return count
    }

    // === 내부 유틸 ===

    private fun syncSingleEntry(entry: MemoryEntry) {
        val pipeline = knowledgePipeline ?: return
        try {
            // runBlocking makes the suspend ingest synchronous, so the entry is marked synced only
            // after ingest returns.
            kotlinx.coroutines.runBlocking {
                val doc = entry.toDocument()
                pipeline.ingest(doc)
                store.markEmbeddingSynced(entry.id)
            }
        } catch (e: Exception) {
            // After a failure the entry is not marked synced, which leaves it to the batch
            // syncEmbeddings path.
            println("[MEMORY-SYNC] Real-time sync failed for ${entry.id}: ${e.message}")
        }
    }

    private fun MemoryEntry.toDocument(): Document {
        // The id must keep the "memory:" prefix, because recall filters on that prefix and forget
        // deletes by the same id. The content puts the title before the body so both are embedded.
        return Document(
            id = "$MEMORY_SOURCE_PREFIX$id",
            content = "$title\n$content",
            title = title,
            metadata = mapOf(
                "scope" to "user:$userId",
                "memoryType" to type.name,
                "memoryId" to id.toString(),
                "memorySource" to source.name
            )
        )
    }

    private fun computeRecencyScore(now: Long, createdAt: Long): Float {
        val daysDiff = (now - createdAt).toDouble() / (24.0 * 60 * 60 * 1000)
        // The decay halves every 14 days: 0 days gives 1.0, 14 days 0.5, 28 days 0.25. A createdAt
        // in the future gives a value above 1, which coerceIn clamps to 1.
        val decay = exp(-ln(2.0) * daysDiff / RECENCY_HALF_LIFE_DAYS)
        return decay.toFloat().coerceIn(0f, 1f)
    }

    private fun formatDate(timestamp: Long): String {
        // It uses the default time zone. Calendar.MONTH is zero-based, so a March timestamp yields
        // 2, which is printed as "03".
        val cal = Calendar.getInstance().apply { timeInMillis = timestamp }
        return "%04d-%02d-%02d".format(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun buildSessionContent(session: ConversationSession): String {
        val parts = mutableListOf<String>()

        session.conversationSummary?.let { summary ->
            if (summary.isNotBlank()) parts.add(summary)
        }

        // Only the last five user messages are kept, as "- " bullets under the recent-conversation
        // header. They come after the summary, and the parts are separated by a blank line.
        val recentUserMessages = session.history
            .filter { it.role == MessageRole.USER }
            .takeLast(5)
        if (recentUserMessages.isNotEmpty()) {
            val recent = recentUserMessages.joinToString("\n") { msg -> "- ${msg.content}" }
            parts.add("최근 대화:\n$recent")
        }

        // The combined text is capped at 4000 characters, so a long summary can push out the
        // message bullets.
        return parts.joinToString("\n\n").take(4000)
    }
}
