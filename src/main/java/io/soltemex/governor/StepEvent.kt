package io.soltemex.governor

/**
 * Agent Step 이벤트
 *
 * @property stepId Step 고유 ID
 * @property source Step 출처 (AGENT_LOOP/HLW)
 * @property title Step 제목
 * @property status 현재 상태
 * @property nodeType HLW 노드 타입
 * @property stepIndex Step 순번 (0-based)
 * @property totalSteps 전체 Step 수
 * @property estimatedSeconds 예상 소요 시간 (초)
 * @property durationMs 실제 소요 시간 (ms)
 * @property summary 축약 요약 텍스트
 * @property detail 상세 정보 (선택적)
 */
data class StepEvent(
    val stepId: String,
    val source: StepSource,
    val title: String,
    val status: StepStatus,
    val nodeType: String? = null,
    val stepIndex: Int = 0,
    val totalSteps: Int? = null,
    val estimatedSeconds: Int? = null,
    val durationMs: Long? = null,
    val summary: String? = null,
    val detail: StepDetail? = null
)

/** The name the session event stream uses for a step of a turn. */
typealias ActionOutcome = StepEvent
