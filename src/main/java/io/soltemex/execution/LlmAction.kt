package io.soltemex.execution

/**
 * LLM 액션 타입
 */
enum class LlmAction {
    /** 프롬프트 completion */
    COMPLETE,

    /** 텍스트 분석 */
    ANALYZE,

    /** 텍스트 요약 */
    SUMMARIZE
}
