package io.soltemex.execution

/**
 * Knowledge Layer 액션 타입
 */
enum class KnowledgeAction {
    /** 지식 삽입 */
    INGEST,

    /** 검색 */
    SEARCH,

    /** 삭제 */
    DELETE,

    /** 전체 지식 베이스 초기화 */
    CLEAR,

    /** 크기 조회 */
    SIZE
}
