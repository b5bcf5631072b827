package io.soltemex.governor

import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

/**
 * Session Context — Scoped Isolation for Multi-Task Support
 *
 * 작업별 스코프 격리를 위해 executionHistory 등을 그룹 단위로 관리한다.
 * - [_fallbackHistory]: 활성 작업이 없을 때 실행된 이력
 * - [tasks]: 각 작업의 독립 실행 이력
 * - [activeTaskId]: 현재 활성 작업 ID
 *
 * [executionHistory]는 활성 작업의 context.executionHistory로 위임된다.
 */
class SessionContext(
    // ========================================
    // Task Slot Model (다중 작업 격리)
    // ========================================

    /** 작업별 스코프 격리 슬롯 (작업 ID → TaskSlot) */
    val tasks: MutableMap<String, TaskSlot> = mutableMapOf(),

    /** 현재 활성 작업 ID (null = 활성 작업 없음, fallback 모드) */
    var activeTaskId: String? = null,

    /** 활성 작업이 없을 때의 실행 이력 (promoteToTask 시 작업으로 흡수) */
    private val _fallbackHistory: MutableList<TurnExecution> = mutableListOf(),

    /** 세션 레벨 아티팩트 */
    val artifacts: MutableMap<String, String> = mutableMapOf(),

    // ========================================
    // SHARED — 세션 전체 공유
    // ========================================

    /** 세션 전체에서 공유되는 사실(facts) 정보 */
    val facts: MutableMap<String, String> = mutableMapOf(),

    /** 현재 대기 중인 액션 */
    var pendingAction: PendingAction? = null,

    /** 사용자가 실행을 확인한 위험 명령 키셋 */
    val confirmedHazardKeys: MutableSet<String> = mutableSetOf(),

    /** 승인 후 실행된 명령의 출력 이력 (키 → 출력), ConcurrentHashMap 기반 */
    val approvedRunOutputs: MutableMap<String, String> = ConcurrentHashMap(),

    /** 쓰기 린트를 이미 표시한 항목 목록 (동시 접근 가능한 Set) */
    val writeLintShown: MutableSet<String> = ConcurrentHashMap.newKeySet(),

    /**
     * fetch로 가져온 파일의 출처 추적.
     * key: 요청 URL, value: 디스크에 저장된 실제 경로.
     */
    val fetchedFileSources: MutableMap<String, String> = ConcurrentHashMap(),

    /**
     * 사용자 의도 — 파일 쓰기 요청 여부.
     *
     * - `true`  : 파일 변경 요청
     * - `false` : 읽기·분석·설명 요청
     * - `null`  : 아직 판단 전
     */
    var declaredWriteIntent: Boolean? = null,

    /** 빌드 명령 힌트를 이번 세션에서 이미 표시했는지 */
    var buildCmdHintShown: Boolean = false,

    // ========================================
    // Governor AgentLoop 상태 추적
    // ========================================

    /** 마지막 AgentLoop 종료 사유 (null = 없음) */
    var lastAgentTermination: String? = null,

    // ========================================
    // CodeGen 빌드 결과 추적
    // ========================================

    /** CodeGen 빌드 결과 상태 (null = 아직 실행 전) */
    var codeGenBuildState: String? = null,

    /** CodeGen 빌드 에러 메시지 */
    var codeGenBuildError: String? = null,

    /** 미리 가져온 DB 조회 결과 */
    var prefetchedDbInspection: String? = null,

    /** 라우터가 유추한 조회 대상 DB 테이블명 목록 */
    var routerInspectTables: List<String>? = null,

    /** VMA가 판단한 고급 모델 필요 여부 (null = 아직 판단 전) */
    var requiresAdvancedModel: Boolean? = null,

    /** 이번 턴의 VMA 난이도 레벨 */
    var vmaLevel: String? = null,
    /** 마지막 VMA 난이도 */
    var lastVmaDifficulty: String? = null,
    /** 마지막 VMA 판단으로 선택된 모델 이름 */
    var lastVmaModel: String? = null,

    /** AIA 문서 모드: 생성된 문서 파일명 */
    var lastAiaDocumentFile: String? = null,
    /** AIA 문서 모드: 문서 요청 내용 */
    var lastAiaDocumentRequest: String? = null,

    /** 턴당 입력 토큰 */
    var turnInputTokens: Int = 0,
    /** 턴당 출력 토큰 */
    var turnOutputTokens: Int = 0,
    /** 턴당 캐시 읽기 입력 토큰 */
    var turnCacheReadTokens: Int = 0,

    // ========================================
    // 세션별 워크스페이스
    // ========================================

    /** 세션 워크스페이스 경로. null이면 전역 workspace 사용. */
    var workspace: String? = null,

    // ========================================
    // AIA 토큰 저장소
    // ========================================

    /** 취득한 토큰 저장소 (key: 토큰명, value: 토큰 값) */
    val tokenStore: MutableMap<String, String> = mutableMapOf(),

    /** 자격증명 참조 (key: 자격증명명, value: 값) */
    val credentialRefs: MutableMap<String, String> = mutableMapOf(),

    // ========================================
    // 데이터 풀
    // ========================================

    /** 세션 전체에서 유지되는 데이터 공유 풀 */
    val dataPool: SessionDataPool = SessionDataPool(),

    /** 세션 결과 풀 — 에러 메시지, exit code, 작업 요약 등 경량 결과 데이터 */
    val resultPool: ResultPool = ResultPool(),

    // ========================================
    // Governor 실행 추적
    // ========================================

    /** 마지막으로 실행한 워크플로우 ID */
    var lastExecutedWorkflowId: String? = null,
    /** 세션 이력 저장 실패 시 에러 메시지 */
    var lastPersistError: String? = null,

    /** 현재 턴의 실행 추적 */
    var executionTrace: ExecutionTrace? = null,

    /** 입력 대기로 중단된 HLW 파이프라인 상태 */
    var pendingHlwInput: PendingHlwInput? = null,

    // ========================================
    // Conversation Policy 관찰 지원
    // ========================================

    /** 빈 파일 쓰기 대상 경로 추적 */
    var lastRedirectEmptyFile: String? = null,

    /** webSearch 결과를 받았지만 fetchUrl 없이 턴이 종료됐는지 */
    var lastWebSearchWithoutFetch: Boolean = false,

    /** 연결 정보 입력 프롬프트 상태 */
    var pendingConnectionPrompt: ConnectionPrompt? = null,

    /** DACS REJECT 재생성 루프 카운터 */
    var dacsRetryCount: Int = 0,

    /** docx + DACS REJECT 루프 카운터 */
    var docxDacsRejectCount: Int = 0,

    /** raw HTTP 품질 차단 연속 카운터 */
    var rawQualityBlockCount: Int = 0,

    // ========================================
    // 자격증명 확인
    // ========================================

    /** 자격증명 값 확인 대기 상태 */
    var pendingCredentialVerify: PendingCredentialVerify? = null,

    /** 자격증명 사용자 확인 대기 상태 */
    var pendingCredentialAsk: CredentialAskState? = null,

    /** 워크플로우 삭제 확인 대기 상태 */
    var pendingWorkflowDelete: List<PendingWorkflowDelete>? = null,

    // ========================================
    // Knowledge Cache
    // ========================================

    /** 마지막 Knowledge 캐시 키. 불일치 시 캐시 값을 사용하지 않는다. */
    private var _knowledgeCacheKey: String? = null,
    /** Knowledge 캐시: API 스펙 */
    private var _ragCacheApiKnowledge: String? = null,
    /** Knowledge 캐시: 인증 정보 */
    private var _knowledgeCacheAuthCredentials: String? = null,

    // ========================================
    // Swiss Knife Context
    // ========================================

    /** Swiss Knife 실행 컨텍스트. null = SwissKnife 경로를 타지 않은 턴. */
    var swissKnifeContext: SwissKnifeContext? = null,

    /** 카드폼 실행 시 변수 오버라이드 맵 ("$VARNAME" → 사용자 입력값) */
    var formCardVariables: MutableMap<String, String> = mutableMapOf(),

    // ========================================
    // 통합 서비스 프로파일
    // ========================================

    /** 통합 서비스 프로파일 (key: serviceId) */
    val serviceProfiles: MutableMap<String, ServiceProfile> = mutableMapOf(),

    /** DACS 승인된 tool 목록 (세션 내 유지) */
    val dacsApprovedTools: MutableSet<String> = mutableSetOf(),

    // ========================================
    // 이미지
    // ========================================

    /** 클라이언트가 첨부한 이미지 목록 */
    var recentAttachments: List<LlmImage> = emptyList(),

    /** 에이전트가 확인한 이미지 목록 */
    var agentViewedImages: List<LlmImage> = mutableListOf(),

    // ========================================
    // Tool 실행 간 컨텍스트 힌트
    // ========================================

    /** 최근 sendEmail 수신자 */
    var recentMailTo: String? = null,

    /** 최근 sendEmail 제목 */
    var recentMailSubject: String? = null,

    /** 마지막 SSH 접속 파라미터 캐시 */
    var lastSshParams: Map<String, String>? = null,

    // ──────────────────────────────────────────────
    // 세션 격리 cwd
    // ──────────────────────────────────────────────

    /** 세션별 local 명령 실행 cwd. null이면 프로세스 기본 디렉터리 사용. */
    var localCwd: String? = null,

    /** 세션별 SSH 명령 실행 cwd. null이면 원격 서버 기본 디렉터리 사용. */
    var sshCwd: String? = null,

    // ──────────────────────────────────────────────
    // DB 컨텍스트 캐시
    // ──────────────────────────────────────────────

    /** 마지막으로 성공한 DB 쿼리의 접속 파라미터 */
    var lastDbParams: Map<String, String>? = null,

    /** DB 스키마 캐시. null = 아직 가져오지 않음. */
    var cachedDbSchema: String? = null,

    /** 이번 턴에 DB 정보가 이미 미리 로드됐는지 */
    var dbPreLoadedThisTurn: Boolean = false,

    /** SSH 처리에 사용할 마지막 사용자 입력 */
    var lastUserInputForSsh: String? = null,

    /** 이 세션에서 실제 접근한 마운트 ID 목록 */
    val accessedMountIds: MutableSet<String> = mutableSetOf(),

    // ========================================
    // Per-request Listeners
    // ========================================

    /** Governor 진행상태 콜백 */
    var progressListener: GovernorProgressListener? = null,

    /** 파이프라인 토큰 스트리밍 콜백 */
    var tokenListener: ((String) -> Unit)? = null,

    /** 파이프라인 스텝 진행 콜백 */
    var stepListener: ((StepEvent) -> Unit)? = null,

    /** 도구 출력 스트리밍 콜백 */
    var outputStreamListener: ((toolName: String, output: String) -> Unit)? = null,

    /** 컨텍스트 이벤트 표시 콜백 (seq, type, label, detail) */
    var contextEventEmitter: ((seq: Int, type: String, label: String, detail: JsonObject) -> Unit)? = null,

    /** Governor 인터럽트 콜백. null = 인터럽트 없음. */
    var interventionCallback: InterventionCallback? = null,

    // ========================================
    // Per-request override
    // ========================================

    /** 요청별 LLM 모델 덮어쓰기 */
    var requestModel: String? = null,

    /** 요청별 티어 모델 오버라이드. null → 전역 기본 사용. */
    var requestModelTiers: ModelTiers? = null,
    /** AIA 프로파일 모델 덮어쓰기. null → 전역 설정. */
    var aiaModelProfile: String? = null,

    /** pline 강제 실행 요청 플래그 */
    var requestPlineForce: Boolean = false,
) {
    /** 현재 활성 작업 — null이면 fallback 모드 */
    fun getActiveTask(): TaskSlot? = activeTaskId?.let { tasks[it] }

    /** 실행 이력 — 활성 작업이 있으면 해당 작업의 이력, 없으면 fallback 이력. */
    val executionHistory: MutableList<TurnExecution>
        get() = getActiveTask()?.context?.executionHistory ?: _fallbackHistory

    /** 실행 이력이 하나라도 있는지 — fallback 또는 어느 작업에서 실행됐으면 true */
    fun hasAnyExecution(): Boolean =
        _fallbackHistory.isNotEmpty() || tasks.values.any { it.context.executionHistory.isNotEmpty() }

    /** 전체 실행 이력 — fallback + 모든 작업 통합. */
    fun allExecutionHistory(): List<TurnExecution> {
        // Builds a new list, so changes to the result do not touch the session or task histories.
        val all = mutableListOf<TurnExecution>()
        all.addAll(_fallbackHistory)
        // Task order follows the iteration order of tasks. sortedBy is stable, so turns with equal
        // timestamps keep the fallback-then-task order.
        tasks.values.forEach { all.addAll(it.context.executionHistory) }
        // 시간순 정렬
        return all.sortedBy { it.timestamp }
    }

    /** Fallback 이력을 작업에 흡수하고 tasks에 등록한 뒤 활성 작업으로 지정. */
    fun promoteToTask(task: TaskSlot) {
        // Fallback turns are appended after any history the task already holds, so that list is
        // not in time order; allExecutionHistory sorts by timestamp. Clearing afterwards keeps
        // these turns from being counted twice by hasAnyExecution and allExecutionHistory.
        if (_fallbackHistory.isNotEmpty()) {
            task.context.executionHistory.addAll(_fallbackHistory)
            _fallbackHistory.clear()
        }
        // A task already registered under the same id is replaced, and its history is kept only if
        // it is the same object. Registering before activating keeps getActiveTask from resolving
        // an id missing from tasks.
        tasks[task.id] = task
        // From here on, executionHistory reads and writes go to this task's list instead of the
        // fallback list.
        activeTaskId = task.id
    }

    /** Knowledge 캐시 — turnKey 일치 시 캐시된 값 반환. */
    fun getCachedApiKnowledge(turnKey: String): String? =
        if (_knowledgeCacheKey == turnKey) _ragCacheApiKnowledge else null

    // Both getters check the same single key, so the two values are always from the same
    // cacheKnowledgeResults call. A cached null looks the same as a miss.
    fun getCachedAuthCredentials(turnKey: String): String? =
        if (_knowledgeCacheKey == turnKey) _knowledgeCacheAuthCredentials else null

    /** Knowledge 캐시 저장. */
    fun cacheKnowledgeResults(turnKey: String, apiKnowledge: String?, authCredentials: String?) {
        // Key and both values are replaced together, so a new key never serves values from an
        // earlier call. Passing null for a value stores null, which reads as a miss.
        _knowledgeCacheKey = turnKey
        _ragCacheApiKnowledge = apiKnowledge
        _knowledgeCacheAuthCredentials = authCredentials
    }

    /** Knowledge 캐시 무효화. */
    fun invalidateKnowledgeCache() {
        // turnKey is non-null, so a null key matches no lookup. The values are cleared as well so
        // the old text is not held.
        _knowledgeCacheKey = null
        _ragCacheApiKnowledge = null
        _knowledgeCacheAuthCredentials = null
    }

    /** 세션 상태 초기화 */
    fun clear() {
        // Only the fields below are reset. Other fields keep their values, including
        // confirmedHazardKeys, approvedRunOutputs, credentialRefs, tokens, counters, workspace,
        // cwd values and listeners.
        tasks.clear()
        // With no tasks left, this makes executionHistory point back to the fallback list instead
        // of an id that no longer exists.
        activeTaskId = null
        // Fallback turns that were never promoted are dropped here. Promoted ones went away with
        // tasks.
        _fallbackHistory.clear()
        artifacts.clear()
        facts.clear()
        pendingAction = null
        declaredWriteIntent = null
        tokenStore.clear()
        dataPool.clear()
        resultPool.clear()
        serviceProfiles.clear()
        // Done through the shared helper so the key and both cached values are reset together.
        invalidateKnowledgeCache()
    }
}
