package io.soltemex.hlw.store

/**
 * HLW 노드 저장소 인터페이스
 *
 * 구현체: NodeCache (메모리 캐시)
 */
interface NodeStore {
    /**
     * 노드 저장 (중복 시 successCount 증가)
     *
     * @param entry 저장할 NodeLibraryEntry2
     */
    fun put(entry: NodeLibraryEntry2)

    /**
     * 카탈로그 문자열 생성 (프롬프트 주입용)
     *
     * @param domain 도메인 필터 (null = 전체)
     * @return 카탈로그 문자열. 저장된 노드 없으면 null
     */
    fun buildCatalog(domain: String? = null): String?

    /**
     * 노드 ID로 단건 조회
     *
     * @param id 노드 ID
     * @return NodeLibraryEntry2 또는 null
     */
    fun get(id: String): NodeLibraryEntry2?

    /**
     * 전체 노드 수
     */
    fun size(): Int

    /**
     * 전체 초기화
     */
    fun clear()

    /**
     * 전체 엔트리 목록
     *
     * @param domain 도메인 필터 (null = 전체)
     * @return 엔트리 목록 (기본 구현은 빈 목록)
     */
    fun listAll(domain: String? = null): List<NodeLibraryEntry2> = emptyList()
}
