package io.soltemex.hlw.store

/**
 * HLW Fragment 저장소 인터페이스
 *
 * Fragment Library 모듈용 인터페이스.
 * FragmentEntry2 저장/카탈로그 생성 기능.
 */
interface FragmentCatalog {
    /**
     * FragmentEntry2 저장 (중복 시 successCount 증가)
     *
     * 키: domain + nodeTypes (타입 시퀀스)
     * 캐시 제한: MAX_SIZE 초과 시 가장 낮은 successCount Fragment 퇴출
     *
     * @param entry 저장할 FragmentEntry2
     */
    fun addEntry(entry: FragmentEntry2)

    /**
     * 카탈로그 문자열 생성
     *
     * Architect 프롬프트에 주입할 Fragment 카탈로그를 생성.
     * 도메인 필터 + successCount 내림차순 정렬.
     *
     * @param domain 도메인 필터 (null = 전체)
     * @return 카탈로그 문자열. Fragment 없으면 null
     */
    fun buildCatalog(domain: String? = null): String?

    /**
     * 전체 Fragment 개수 반환
     */
    fun count(): Int

    /**
     * 전체 초기화
     */
    fun clear()
}
