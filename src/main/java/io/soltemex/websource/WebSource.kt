package io.soltemex.websource

/**
 * WebSource — 검색 소스 인터페이스
 *
 * 모든 웹검색 소스가 구현하는 공통 인터페이스.
 */
interface WebSource {
    val name: String
    val type: WebSourceType
    /**
     * Sources that do not override this get 50; JinaReaderSource sets 70.
     */
    val priority: Int get() = 50

    /**
     * 이 소스가 현재 사용 가능한지 확인한다.
     */
    fun available(): Boolean

    /**
     * 범용 웹 검색 참여 여부 (기본 true).
     */
    val generalSearch: Boolean get() = true

    /**
     * 웹검색 실행
     *
     * @param query 검색어
     * @param limit 최대 결과 수
     * @return 검색 결과
     */
    suspend fun search(query: String, limit: Int = 10): WebSourceResult
}
