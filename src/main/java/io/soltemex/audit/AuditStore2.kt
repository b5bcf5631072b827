package io.soltemex.audit

import java.time.Instant

/**
 * AuditStore2 - 감사 저장소 인터페이스
 */
interface AuditStore2 {

    /**
     * 레코드 추가
     */
    fun append(record: AuditRecord2)

    /**
     * ID로 조회
     */
    fun findById(id: String): AuditRecord2?

    /**
     * 전체 조회 (필터 적용)
     */
    fun findAll(filter: AuditFilter2 = AuditFilter2()): List<AuditRecord2>

    /**
     * 요약 통계
     */
    fun getSummary(): AuditSummary

    // ================================================================
    // Token Budget / Quota Support
    // ================================================================

    /**
     * 프로젝트의 특정 시점 이후 총 토큰 합계
     *
     * @param projectId 프로젝트 ID
     * @param since 시작 시점
     * @return 총 토큰 수
     */
    fun sumTokensSince(projectId: Long, since: java.time.Instant): Long

    /**
     * 프로젝트의 특정 시점 이후 모델별 토큰 합계
     *
     * @param projectId 프로젝트 ID
     * @param model LLM 모델명
     * @param since 시작 시점
     * @return 해당 모델의 총 토큰 수
     */
    fun sumTokensSinceForModel(projectId: Long, model: String, since: java.time.Instant): Long

    // ================================================================
    // Economic Budget / Quota Support
    // ================================================================

    /**
     * 프로젝트의 특정 시점 이후 총 비용 합계
     *
     * @param projectId 프로젝트 ID
     * @param since 시작 시점
     * @return 총 비용 합계
     */
    fun sumCostSince(projectId: Long, since: java.time.Instant): Long

    /**
     * 프로젝트의 특정 시점 이후 모델별 총 비용 합계
     *
     * @param projectId 프로젝트 ID
     * @param model LLM 모델명
     * @param since 시작 시점
     * @return 해당 모델의 총 비용 합계
     */
    fun sumCostSinceForModel(projectId: Long, model: String, since: java.time.Instant): Long
}
