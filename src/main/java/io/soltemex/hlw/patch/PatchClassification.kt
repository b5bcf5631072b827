package io.soltemex.hlw.patch

// ============================================================================
// PatchClassification — 패치 등급 분류의 결과
// ============================================================================

/**
 * 패치 등급 분류 결과.
 *
 * [PatchClassifier] 가 산출한다.
 * [targetNodeIds]는 영향받는 대상 노드 id 목록, [directPatch]는 직접 적용할 패치다.
 *
 * [afterNodeId]는 INSERT 전용: 새 노드를 삽입할 기존 노드 id.
 */
data class PatchClassification(
    val tier: PatchTier,
    val targetNodeIds: List<String>,
    val reason: String,
    val directPatch: DirectPatch? = null,
    val afterNodeId: String? = null
)
