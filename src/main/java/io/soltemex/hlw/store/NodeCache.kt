package io.soltemex.hlw.store

import java.util.concurrent.ConcurrentHashMap

/**
 * Level 1: 메모리 내 일반 노드 저장소
 *
 * - key: domain + urlPattern + stepType 조합 (소문자)
 * - value: NodeLibraryEntry2
 */
class NodeCache : NodeStore {

    private val nodes = ConcurrentHashMap<String, NodeLibraryEntry2>()

    // 검색 인덱스: nodeKey -> entryId
    private val keyIndex = ConcurrentHashMap<String, String>()

    companion object {
        const val MAX_SIZE = 200
    }

    /**
     * 노드 저장 (중복 시 successCount 증가)
     */
    override fun put(entry: NodeLibraryEntry2) {
        // A null domain or urlPattern is keyed as empty, so it merges with blank values.
        val nodeKey = key(entry.domain, entry.urlPattern, entry.stepType)

        // 동일 노드가 이미 있으면 successCount 증가
        val existingId = keyIndex[nodeKey]
        // The duplicate check is by key, not id. The incoming entry is discarded when the key
        // matches.
        if (existingId != null && nodes.containsKey(existingId)) {
            nodes[existingId]?.let {
                it.successCount++
                it.lastUsedAt = System.currentTimeMillis()
            }
            return
        }

        // 캐시 제한 초과 시 가장 낮은 successCount 노드 퇴출
        if (nodes.size >= MAX_SIZE) {
            val lowest = nodes.values.minByOrNull { it.successCount }
            if (lowest != null) {
                nodes.remove(lowest.id)
                // Must match the key formula in put so the index entry is removed.
                keyIndex.remove(key(lowest.domain, lowest.urlPattern, lowest.stepType))
                println("[NODE-LIB] Evicted: ${lowest.id} (${lowest.summary}, count=${lowest.successCount})")
            }
        }

        nodes[entry.id] = entry
        keyIndex[nodeKey] = entry.id
    }

    /**
     * 카탈로그 문자열 생성: 이 저장소는 카탈로그를 만들지 않으므로 항상 null
     */
    override fun buildCatalog(domain: String?): String? {
        // Callers get null even when nodes are stored.
        return null
    }

    /** 노드 ID로 단건 조회 */
    override fun get(id: String): NodeLibraryEntry2? = nodes[id]

    /**
     * 전체 노드 개수
     */
    override fun size(): Int = nodes.size

    /**
     * 전체 초기화
     */
    override fun clear() {
        nodes.clear()
        keyIndex.clear()
    }

    // ========================================================================
    // Private Helpers
    // ========================================================================

    /**
     * 캐시 키 생성 (소문자 정규화)
     *
     * domain + urlPattern + stepType -> "domain|pattern|steptype"
     */
    private fun key(domain: String?, urlPattern: String?, stepType: String): String {
        return "${(domain ?: "").lowercase().trim()}|${(urlPattern ?: "").lowercase().trim()}|${stepType.lowercase().trim()}"
    }
}
