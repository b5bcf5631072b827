package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * Form을 처리할 Handler 타입
 */
@Serializable
enum class FormHandler {
    /** 대화 처리 */
    CHAT,

    /** 자격증명 처리 */
    CREDENTIAL,

    /** HLW 입력 처리 */
    HLW_INPUT,

    /** 승인/거부 결과 처리 */
    CONFIRM,

    /** 프로브 처리 */
    PROBE
}
