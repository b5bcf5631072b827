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

/**
 * PatchClassification — 패치 분류 결과
 *
 * ⚠️ 보안: targetNodeIds만 포함. 원본 워크플로우 JSON 미포함.
 *
 * @param tier 분류 등급
 * @param targetNodeIds 수정 대상 노드 ID 목록
 * @param reason 분류 근거 (사람이 읽을 수 있는 요약)
 * @param directPatch 미리 생성된 PatchOperation (optional)
 * @param afterNodeId 삽입 위치 기준 노드 ID (optional)
 */
data class PatchClassification2(
    val tier: PatchTier2,
    val targetNodeIds: List<String>,
    val reason: String,
    val directPatch: PatchOperation? = null,
    val afterNodeId: String? = null
)
