package io.soltemex.hlw.store

/**
 * FragmentLibrary — 재사용 가능한 조각 저장/카탈로그
 */
interface FragmentLibrary {

    /** 조각 등록 */
    fun register(entry: FragmentEntry)

    /**
     * 카탈로그 문자열 생성
     *
     * @param domain 도메인 필터 (nullable = 전체)
     * @return 카탈로그 문자열 (nullable)
     */
    fun buildCatalog(domain: String? = null): String?

    /** 등록된 조각 수 */
    fun size(): Int

    /** 라이브러리 비움 */
    fun clear()
}
