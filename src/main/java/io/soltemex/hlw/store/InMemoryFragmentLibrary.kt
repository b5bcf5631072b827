package io.soltemex.hlw.store

import io.soltemex.governor.GovernorPrompt
import java.util.concurrent.ConcurrentHashMap

/**
 * InMemoryFragmentLibrary -- 프로세스 수명 내 인메모리 Fragment Library 구현
 *
 * ## 설계 원칙
 *
 * - ConcurrentHashMap 기반 (동시 접근 안전)
 * - 유사도 매칭 없이 정확히 일치하는 키로만 중복 판단
 * - 동일 도메인 + 동일 nodeTypes 조합이면 중복으로 간주하여 successCount++
 * - MAX_ENTRIES 도달 시 가장 성공 횟수 적은 항목 제거 (evict weakest)
 *
 * Persistence 없음. 서버 재시작 시 모든 데이터 소멸.
 */
class InMemoryFragmentLibrary : FragmentLibrary {

    companion object {
        const val MAX_ENTRIES = 100
    }

    /** fragmentId -> FragmentEntry */
    private val entries = ConcurrentHashMap<String, FragmentEntry>()

    /** 중복 판단 키 -> fragmentId: "domain|nodeTypes" normalized */
    private val keyIndex = ConcurrentHashMap<String, String>()

    override fun register(entry: FragmentEntry) {
        // 1. 중복 판단: 정확히 일치하는 키로만 판단
        val normalizedKey = entry.normalizeKey()
        val existingId = keyIndex[normalizedKey]

        // The index hit counts only while its id is still stored. On a duplicate the passed entry
        // is dropped, and only the stored entry's count and timestamp change.
        if (existingId != null && entries.containsKey(existingId)) {
            // 기존 항목: successCount 증가, lastUsedAt 갱신
            entries[existingId]?.let { existing ->
                existing.successCount++
                existing.lastUsedAt = System.currentTimeMillis()
            }
            return
        }

        // 2. 용량 관리: 도달 시 가장 약한 항목 제거
        if (entries.size >= MAX_ENTRIES) {
            // This runs only for new keys, so size stays at MAX_ENTRIES. Ties on successCount go
            // to whichever entry the map yields first, not to the least recently used one.
            val weakest = entries.values.minByOrNull { it.successCount }
            if (weakest != null) {
                entries.remove(weakest.id)
                keyIndex.remove(weakest.normalizeKey())
                println("[FRAG-LIB] Evicted: ${weakest.id} (${weakest.summary}, count=${weakest.successCount})")
            }
        }

        // 3. 새 항목 등록
        entries[entry.id] = entry
        keyIndex[normalizedKey] = entry.id
    }

    override fun buildCatalog(domain: String?): String? {
        if (entries.isEmpty()) return null

        // 도메인 필터링 (옵션)
        val filteredEntries = if (domain != null) {
            // Matching ignores case, and entries with a null domain never match a filter.
            entries.values.filter { it.domain.equals(domain, ignoreCase = true) }
        } else {
            entries.values.toList()
        }

        if (filteredEntries.isEmpty()) return null

        // 카탈로그 크기 제한 (약 4000자)
        val MAX_CATALOG_CHARS = 4000

        return buildString {
            appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "FL_CATALOG_HEADER"))
            appendLine()

            // 도메인별 그룹
            val grouped = filteredEntries.groupBy { it.domain ?: "(unknown)" }

            for ((domainKey, domainEntries) in grouped) {
                // successCount 내림차순, 최대 5개
                val topEntries = domainEntries.sortedByDescending { it.successCount }.take(5)

                // The count shown is the top-5 size and stays the same even if truncation cuts the
                // group short.
                appendLine("### $domainKey (${topEntries.size}개 패턴)")

                // The size check runs before each entry, so the text can pass 4000 characters by
                // one entry plus the footer.
                for (fragment in topEntries) {
                    // 크기 가드
                    if (this.length > MAX_CATALOG_CHARS) {
                        appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "FL_CATALOG_TRUNCATED"))
                        break
                    }

                    val tagsStr = fragment.tags.joinToString(",")
                    val flowStr = fragment.nodeTypes.joinToString(" → ")

                    appendLine("- **${fragment.id}** | ${fragment.summary} | `$tagsStr` | ${fragment.successCount}회 성공")
                    appendLine("  흐름: $flowStr")

                    // I/O 줄
                    if (fragment.inputVar != null || fragment.outputVar != null) {
                        val inStr = fragment.inputVar ?: "-"
                        val outStr = fragment.outputVar ?: "-"
                        appendLine("  입력: $inStr → 출력: $outStr")
                    }

                    // 노드 설명
                    appendLine("  노드: ${fragment.nodes.joinToString(" → ", ) { "${it.type.name}(${it.id})" }}")
                }

                // 도메인 그룹 간 공백
                if (this.length > MAX_CATALOG_CHARS) break
                // The inner break only leaves this domain, and the check above stops later groups
                // too.
                appendLine()
            }

            appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "FL_CATALOG_FOOTER"))
        }.trimEnd()
    }

    override fun size(): Int = entries.size

    override fun clear() {
        entries.clear()
        keyIndex.clear()
    }

    // ===== 내부 헬퍼 =====

    /**
     * Fragment의 정규화된 중복 판단 키 생성.
     * domain과 nodeTypes만을 기준으로 한다 (summary나 tags는 무시).
     */
    private fun FragmentEntry.normalizeKey(): String {
        // Case and surrounding spaces are ignored, e.g. domain "Shop" with nodeTypes [A, B] gives
        // "shop|a,b".
        val normalizedDomain = (domain ?: "").lowercase().trim()
        val normalizedNodes = nodeTypes.joinToString(",").lowercase().trim()
        return "$normalizedDomain|$normalizedNodes"
    }
}
