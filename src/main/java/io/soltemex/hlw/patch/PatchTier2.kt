package io.soltemex.hlw.patch

/**
 * 패치 티어
 * - NODE: 노드 수정
 * - INSERT: 노드 삽입
 * - DELETE: 노드 삭제
 * - STRUCTURAL: 구조 변경
 * - FULL: 전체 재설계
 * - NONE: 워크플로우 변경 요청이 아님 (실행 요청/확인/질문)
 */
enum class PatchTier2 {
    /**
     * No LLM response parses to DIRECT; unknown tier strings become NODE.
     */
    DIRECT,
    NODE,
    INSERT,
    DELETE,
    STRUCTURAL,
    FULL,
    NONE
}
