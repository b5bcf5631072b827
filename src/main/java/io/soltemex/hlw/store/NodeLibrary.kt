package io.soltemex.hlw.store

/**
 * NodeLibrary -- 성공한 Node 패턴을 축적하는 라이브러리
 */
interface NodeLibrary {
    /**
     * In InMemoryNodeLibrary, exact-key duplicates only raise the stored entry's successCount, and
     * the passed entry is discarded.
     */
    fun register(entry: NodeLibraryEntry)

    /**
     * 현재 축적된 노드 패턴 목록을 카탈로그 문자열로 반환.
     *
     * @param domain 도메인 필터 (null이면 전체)
     * @return 카탈로그 문자열. 축적된 패턴이 없으면 null.
     */
    fun buildCatalog(domain: String? = null): String?

    fun getEntry(entryId: String): NodeLibraryEntry?

    fun size(): Int

    fun clear()

    /**
     * 전체 엔트리 목록 (기본 구현은 빈 목록)
     */
    fun listAll(domain: String? = null): List<NodeLibraryEntry> = emptyList()
}

/**
 * NodeLibrary 사용 중단 플래그.
 */
const val NODE_LIBRARY_DISABLED: Boolean = true
