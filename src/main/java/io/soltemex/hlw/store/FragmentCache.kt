package io.soltemex.hlw.store

import io.soltemex.governor.GovernorPrompt
import java.util.concurrent.ConcurrentHashMap

/**
 * Level 1: 메모리 내 Fragment 저장소
 *
 * - key: domain + nodeTypes(타입 시퀀스) 조합 (소문자)
 * - value: FragmentEntry2
 * - 구조 매칭 전용 (노드 ID가 아닌 타입 시퀀스 기준)
 */
class FragmentCache : FragmentCatalog {

    private val fragments = ConcurrentHashMap<String, FragmentEntry2>()

    // 검색 인덱스: fragmentKey -> id
    private val keyIndex = ConcurrentHashMap<String, String>()

    companion object {
        const val MAX_SIZE = 100
    }

    /**
     * FragmentEntry2 저장 (중복 시 successCount 증가)
     *
     * 키: domain + nodeTypes (타입 시퀀스)
     */
    override fun addEntry(entry: FragmentEntry2) {
        // Entries with the same domain (case-insensitive) and the same node-type sequence in the
        // same order share one key, whatever their id.
        val fragmentKey = key(entry.domain, entry.nodeTypes.joinToString(","))

        // 동일 구조 Fragment가 있으면 successCount 증가
        val existingId = keyIndex[fragmentKey]
        // An index hit only counts if the entry is still stored. Otherwise the new entry is
        // inserted as if the key were unseen.
        if (existingId != null && fragments.containsKey(existingId)) {
            fragments[existingId]?.let {
                it.successCount++
                it.lastUsedAt = System.currentTimeMillis()
            }
            // On a duplicate, the incoming entry is dropped. Only the stored entry's count and
            // timestamp change.
            return
        }

        // 캐시 제한 초과 시 가장 낮은 successCount Fragment 퇴출
        if (fragments.size >= MAX_SIZE) {
            // Eviction runs before the insert, so size stays at MAX_SIZE. At 100 entries, one is
            // removed and then one is added. Ties go to whichever entry the map yields first.
            val lowest = fragments.values.minByOrNull { it.successCount }
            if (lowest != null) {
                fragments.remove(lowest.id)
                // Must rebuild the key exactly as in addEntry, or the stale index entry stays.
                keyIndex.remove(key(lowest.domain, lowest.nodeTypes.joinToString(",")))
                println("[FRAG-LIB] Evicted: ${lowest.id} (${lowest.summary}, count=${lowest.successCount})")
            }
        }

        fragments[entry.id] = entry
        keyIndex[fragmentKey] = entry.id
    }

    /**
     * 카탈로그 문자열 생성
     *
     * 도메인 필터 + successCount 내림차순 정렬.
     * 그룹핑: domain별.
     * 도메인별 최대 5개 패턴, 4000자 제한.
     */
    override fun buildCatalog(domain: String?): String? {
        if (fragments.isEmpty()) return null

        val filtered = if (domain != null) {
            // Entries with a null domain never match a non-null filter.
            fragments.values.filter { it.domain.equals(domain, ignoreCase = true) }
        } else {
            fragments.values.toList()
        }

        if (filtered.isEmpty()) return null

        val maxChars = 4000
        val sb = StringBuilder()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "FL_CATALOG_HEADER"))
        sb.appendLine()

        // 도메인별 그룹핑
        val byDomain = filtered.groupBy { it.domain ?: "(unknown)" }

        for ((domainName, entries) in byDomain) {
            // Keeps the top 5 per domain by successCount. Group order follows map iteration.
            val limited = entries.sortedByDescending { it.successCount }.take(5)
            sb.appendLine("### $domainName (${limited.size}개 패턴)")

            for (entry in limited) {
                // The limit is checked before each entry, so output can exceed 4000 characters by
                // one entry block plus the footer.
                if (sb.length > maxChars) {
                    sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "FL_CATALOG_TRUNCATED"))
                    break
                }

                val tags = entry.tags.joinToString(",")
                val flow = entry.nodeTypes.joinToString(" \u2192 ")

                sb.appendLine("- **${entry.id}** | ${entry.summary} | `$tags` | ${entry.successCount}회 성공")
                sb.appendLine("  흐름: $flow")

                // 입출력 정보
                if (entry.inputVar != null || entry.outputVar != null) {
                    val input = entry.inputVar ?: "-"
                    val output = entry.outputVar ?: "-"
                    sb.appendLine("  입력: $input \u2192 출력: $output")
                }

                // 노드 상세
                val nodeDetail = entry.nodes.joinToString(" \u2192 ") { "${it.type.name}(${it.id})" }
                sb.appendLine("  노드: $nodeDetail")
            }

            // Once over the limit, the remaining domains are skipped entirely.
            if (sb.length > maxChars) break
            sb.appendLine()
        }

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "FL_CATALOG_FOOTER"))
        return sb.toString().trimEnd()
    }

    /**
     * 전체 Fragment 개수
     */
    override fun count(): Int = fragments.size

    /**
     * 전체 초기화
     */
    override fun clear() {
        fragments.clear()
        keyIndex.clear()
    }

    // ========================================================================
    // Private Helpers
    // ========================================================================

    /**
     * 캐시 키 생성 (소문자 정규화)
     *
     * domain + nodeTypes -> "domain|type1,type2,type3"
     */
    private fun key(domain: String?, nodeTypes: String): String {
        // A null domain and an empty one produce the same key.
        return "${(domain ?: "").lowercase().trim()}|${nodeTypes.lowercase().trim()}"
    }
}
