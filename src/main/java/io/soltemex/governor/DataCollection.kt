package io.soltemex.governor

import java.time.Instant
import kotlinx.serialization.json.JsonArray

/**
 * 데이터 컬렉션
 *
 * 등록된 데이터셋의 메타데이터.
 *
 * @property name 컬렉션 이름
 * @property domain 도메인
 * @property entityType 엔티티 타입
 * @property items 데이터 배열 (JSON)
 * @property schema 필드명 목록
 * @property createdAt 생성 시각
 * @property sourceWorkflowId 원본 워크플로우 ID
 * @property sourceType 데이터 출처 (기본값 "HLW")
 * @property lastAccessedAt 마지막 접근 시각
 * @property accessCount 누적 접근 횟수
 */
data class DataCollection(
    val name: String,
    val domain: String,
    val entityType: String,
    val items: JsonArray,
    val schema: List<String>,
    val createdAt: Instant = Instant.now(),
    val sourceWorkflowId: String? = null,
    val sourceType: String = "HLW",
    var lastAccessedAt: Instant = Instant.now(),
    var accessCount: Int = 0
)
