package io.soltemex.hlw.patch

/**
 * PatchTier — 패치 분류 등급
 */
enum class PatchTier {
    DIRECT,             // PatchOperation DSL
    NODE,               // 단일 노드 수정
    INSERT,             // 노드 삽입
    DELETE,             // 노드 삭제
    STRUCTURAL,         // 구조 변경
    FULL,               // 전체 재생성
    /**
     * Classification outcome for a request that needs no workflow change.
     */
    NONE                // no-op
}
