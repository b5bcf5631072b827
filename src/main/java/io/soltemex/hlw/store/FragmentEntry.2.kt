package io.soltemex.hlw.store

import io.soltemex.hlw.model.HlwNode

/**
 * FragmentEntry — Fragment 카탈로그 항목
 */
data class FragmentEntry(
    /** 고유 식별자 */
    val id: String,
    /** 사람이 읽을 수 있는 요약 */
    val summary: String,
    /** 태그 목록 */
    val tags: List<String>,
    /** 도메인 분류 */
    val domain: String?,
    /** 포함하는 노드 타입 목록 */
    val nodeTypes: List<String>,
    /** 입력 변수명 */
    val inputVar: String?,
    /** 출력 변수명 */
    val outputVar: String?,
    /** 노드 목록 */
    val nodes: List<HlwNode>,
    /** 출처 워크플로우 ID */
    val sourceWorkflowId: String?,
    /** 성공 누적 카운터 */
    var successCount: Int = 1,
    /** 생성 타임스탬프 */
    val createdAt: Long = System.currentTimeMillis(),
    /** 마지막 사용 타임스탬프 */
    var lastUsedAt: Long = System.currentTimeMillis()
)
