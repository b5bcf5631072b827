package io.soltemex.governor

import io.soltemex.blueprint.Blueprint
import io.soltemex.blueprint.BlueprintExecutionResult
import io.soltemex.dacs.DACSResult
import io.soltemex.hlw.runner.HlwExecutionResult

/**
 * 대화 응답 — 수행한 동작, 메시지와 세션 상태를 함께 전달한다.
 */
data class ConversationResponse(
    val action: ActionType,
    val message: String,

    /** 대화 세션 ID */
    val sessionId: String,

    /** 현재까지 수집된 명세 */
    val draftSpec: DraftSpec? = null,

    /** 아직 수집 중인 슬롯 */
    val askingFor: String? = null,

    /** 계획 확인 요약 */
    val confirmationSummary: String? = null,

    val dacsResult: DACSResult? = null,

    /** 생성된 Blueprint */
    val blueprint: io.soltemex.blueprint.Blueprint? = null,

    /** Blueprint 실행 결과 */
    val executionResult: BlueprintExecutionResult? = null,

    val error: String? = null,

    /** 다음 UI 동작 힌트 */
    val nextAction: NextAction? = null,

    /** 폼 카드 정의 */
    val formCard: FormCard? = null,

    /** HLW 실행 결과 */
    val hlwExecution: HlwExecutionResult? = null,

    /** 접속 설정 프롬프트 */
    val connectionPrompt: ConnectionPrompt? = null,

    /** 세션 언어 */
    val sessionLanguage: String? = null
) {
    /**
     * askingFor 기반으로 폼 카드를 자동 제안.
     * 이미 formCard가 설정되어 있으면 건너뜀.
     */
    fun withAutoFormCard(): ConversationResponse {
        if (formCard != null) {
            return this
        }
        println("[FORMCARD] withAutoFormCard: action=$action, askingFor=$askingFor")
        // A null result means no card matches this action and askingFor. draftSpec and
        // sessionLanguage are passed along too.
        val card = buildFormCard(action, askingFor, draftSpec, sessionLanguage)
        if (card != null) {
            println("[FORMCARD] ✓ FormCard generated: ${card.title} (${card.fields.size} fields, layout=${card.layout})")
        } else {
            println("[FORMCARD] ✗ No matching pattern for askingFor='$askingFor'")
        }
        // copy() returns a new response that differs only in formCard and leaves this one
        // untouched. With no card, the same instance comes back. Once a card is set, later calls
        // return it unchanged.
        return if (card != null) copy(formCard = card) else this
    }
}
