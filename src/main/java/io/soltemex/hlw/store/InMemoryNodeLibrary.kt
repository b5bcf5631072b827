package io.soltemex.hlw.store

import java.util.concurrent.ConcurrentHashMap

/**
 * InMemoryNodeLibrary -- 프로세스 수명 내 인메모리 Node Library 구현
 *
 * ## 설계 원칙
 *
 * - ConcurrentHashMap 기반 (동시 접근 안전)
 * - 유사도 매칭 없이 정확히 일치하는 키로만 중복 판단
 * - 동일 도메인 + urlPattern + stepType 조합이면 중복
 * - MAX_ENTRIES 도달 시 가장 성공 횟수 적은 항목 제거 (evict weakest)
 *
 * Persistence 없음. 서버 재시작 시 모든 데이터 소멸.
 */
class InMemoryNodeLibrary : NodeLibrary {

    companion object {
        const val MAX_ENTRIES = 200
    }

    private val entries = ConcurrentHashMap<String, NodeLibraryEntry>()
    private val keyIndex = ConcurrentHashMap<String, String>()

    override fun register(entry: NodeLibraryEntry) {
        val normalizedKey = entry.normalizeKey()
        val existingId = keyIndex[normalizedKey]

        // 중복 판단: successCount++
        if (existingId != null && entries.containsKey(existingId)) {
            // On a duplicate the incoming entry is discarded, and only the stored entry's count
            // and lastUsedAt change.
            entries[existingId]?.let { existing ->
                existing.successCount++
                existing.lastUsedAt = System.currentTimeMillis()
            }
            return
        }

        // 용량 관리: 가장 약한 항목 제거
        if (entries.size >= MAX_ENTRIES) {
            // Ties on successCount are broken by map iteration order, not by lastUsedAt.
            val weakest = entries.values.minByOrNull { it.successCount }
            if (weakest != null) {
                entries.remove(weakest.id)
                keyIndex.remove(weakest.normalizeKey())
                println("[NODE-LIB] Evicted: ${weakest.id} (${weakest.summary}, count=${weakest.successCount})")
            }
        }

        // 신규 등록
        entries[entry.id] = entry
        keyIndex[normalizedKey] = entry.id
    }

    /**
     * This always returns null, so callers get no node catalog whatever the domain.
     */
    override fun buildCatalog(domain: String?): String? {
        // 노드 카탈로그는 제공하지 않음
        return null
    }

    override fun getEntry(entryId: String): NodeLibraryEntry? = entries[entryId]

    override fun size(): Int = entries.size

    override fun clear() {
        entries.clear()
        keyIndex.clear()
    }

    // ===== 내부 헬퍼 =====

    /**
     * NodeLibraryEntry의 정규화된 중복 판단 키 생성.
     * domain, urlPattern, stepType을 기준으로 한다.
     */
    private fun NodeLibraryEntry.normalizeKey(): String {
        // E.g. domain "Shop", urlPattern "/Orders" and stepType "Fetch" give "shop|/orders|fetch",
        // so URLs that differ only in case merge.
        val matchDomain = (domain ?: "").lowercase().trim()
        val matchUrl = (urlPattern ?: "").lowercase().trim()
        val matchStep = stepType.lowercase().trim()
        return "$matchDomain|$matchUrl|$matchStep"
    }
}
