package io.soltemex.memory

import kotlinx.serialization.Serializable

/**
 * Long-term 메모리 소스
 */
@Serializable
enum class LongTermMemorySource {
    /** 명시적 기록 */
    EXPLICIT,
    /** 세션 종료 시 */
    SESSION_END,
    /** 자동 추출 */
    AUTO_EXTRACT
}
