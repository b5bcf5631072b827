package io.soltemex.governor

import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.store.cache.W5CacheEntry
import kotlin.jvm.Transient

/**
 * WorkflowGenState - 세션별 워크플로우 생성 상태
 *
 * @property name 워크플로우 이름
 * @property workOrder 원본 Work Order (사용자 원문)
 * @property hlwJson 생성된 HLW JSON 문자열
 * @property parsedWorkflow 파싱된 HlwWorkflow 객체
 * @property lastResult 마지막 실행 결과
 * @property executed 실행 완료 여부
 * @property saved 저장 완료 여부
 */
data class WorkflowGenState(
    val name: String,
    val workOrder: String,
    val hlwJson: String? = null,
    @Transient val parsedWorkflow: HlwWorkflow? = null,
    val lastResult: String? = null,
    val executed: Boolean = false,
    val saved: Boolean = false,
    /** 이력 목록 */
    val history: MutableList<String> = mutableListOf(),
    /** 사용자 지정 산출물 경로 */
    val userOutputPath: String? = null,
    /** 사용자 Work Order 원문 */
    val workOrderForUser: String? = null,
    /** W5 캐시 */
    @Transient val w5Cache: List<W5CacheEntry> = emptyList(),
    /** 저장소 ID */
    val storeId: String? = null,
)
