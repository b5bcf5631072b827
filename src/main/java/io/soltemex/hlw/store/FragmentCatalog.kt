package io.soltemex.hlw.store

/**
 * FragmentCatalog — FragmentEntry 저장소 SPI
 */
interface FragmentCatalog {

    /**
     * 카탈로그에 항목 추가 또는 갱신.
     */
    fun addEntry(entry: FragmentEntry)

    /**
     * 카탈로그 문자열 생성. 생성할 내용이 없으면 null.
     *
     * @param currentSchemaFingerprint 현재 노드 스키마 지문
     */
    fun buildCatalog(currentSchemaFingerprint: String? = null): String?

    /** 현재 카탈로그 항목 수 */
    fun count(): Int

    /** 전체 비움 */
    fun clear()
}
