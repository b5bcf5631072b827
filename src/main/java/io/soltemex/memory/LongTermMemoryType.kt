package io.soltemex.memory

import kotlinx.serialization.Serializable

/**
 * Long-term 메모리 타입 (5종)
 */
@Serializable
enum class LongTermMemoryType {
    /** 사용자 프로필 */
    PROFILE,
    /** 과거 에피소드 */
    EPISODE,
    /** 개념/사실 */
    SEMANTIC,
    /** 절차 */
    PROCEDURAL,
    /** 활동 로그 */
    ACTIVITY
}
