package io.soltemex.governor.aia

/**
 * ============================================================
 * ContextSource — 컨텍스트 정보 출처 분류
 * ============================================================
 */
enum class ContextSource {
    /** 이전 대화 히스토리 / 이 채팅창에서 확인 */
    SESSION,

    /** Document Store에서 검색된 문서 */
    DOCUMENT,

    /** 시스템 하드코딩 지식 (설계 철학 등) */
    KNOWLEDGE,

    /** 웹 검색으로 수집된 정보 */
    WEB,

    /** LLM 기본 지식 (출처 불명, 할루시네이션 가능성) */
    LLM,

    /** 로컬 문서 라이브러리에서 수동 선택된 문서 */
    ACTIVE,

    /** 위키피디아 지식 검색 */
    WIKI,

    /** 논문/학술 DB 검색 */
    ACADEMIC,

    /** 이미지 생성 (AIA) */
    IMAGE,

    /** Memory Store에서 전달된 compact state */
    MEMORY
}
