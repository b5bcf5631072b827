package io.soltemex.governor

/**
 * A new TaskSlot starts ACTIVE; the other states are set elsewhere.
 */
enum class TaskStatus {
    ACTIVE,         // 현재 활성
    SUSPENDED,      // 잠시 중단
    COMPLETED       // 완료됨
}
