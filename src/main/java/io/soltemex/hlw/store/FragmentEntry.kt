package io.soltemex.hlw.store

import io.soltemex.hlw.model.HlwNode

/**
 * 조각 데이터 클래스 — 구조 데이터 전용
 */
data class FragmentEntry(
    /** 조각 ID */
    val id: String,

    /** 조각 요약 텍스트 */
    val summary: String,

    /** 태그 목록 */
    val tags: List<String>,

    /** 도메인 (nullable) */
    val domain: String?,

    /** 노드 타입 목록 */
    val nodeTypes: List<String>,

    /** 입력 변수명 (nullable) */
    val inputVar: String?,

    /** 출력 변수명 (nullable) */
    val outputVar: String?,

    /** 실제 DSL 노드 (List<HlwNode>) */
    val nodes: List<HlwNode>,

    /** 생성 원본 워크플로우 ID (nullable) */
    val sourceWorkflowId: String?,

    /** 성공 횟수 */
    var successCount: Int = 1,

    /** 생성 시각 (epoch millis) */
    val createdAt: Long = System.currentTimeMillis(),

    /** 마지막 사용 시각 */
    var lastUsedAt: Long = System.currentTimeMillis()
)

/** The v2 name of [FragmentEntry]. */
typealias FragmentEntry2 = FragmentEntry
