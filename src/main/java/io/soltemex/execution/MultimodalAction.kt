package io.soltemex.execution

/**
 * 멀티모달 액션 타입
 */
enum class MultimodalAction {
    /** 이미지 분석 */
    ANALYZE_IMAGE,

    /** 텍스트 추출 */
    EXTRACT_TEXT,

    /** 문서 파싱 */
    PARSE_DOCUMENT,

    /** 음성 전사 */
    TRANSCRIBE_AUDIO,

    /** 이미지 Vision QA */
    VISION_QA
}
