package io.soltemex.hlw.patch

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
data class PatchClassification(
    val tier: PatchTier2,
    val targetNodeIds: List<String>,
    val reason: String,
    val directPatch: PatchOperation? = null,
    val afterNodeId: String? = null
)
