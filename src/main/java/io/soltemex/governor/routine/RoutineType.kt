package io.soltemex.governor.routine

/**
 * Tells routines that run once apart from those that run after every action.
 */
enum class RoutineType {
    INITIALIZE,  // 최초 1회 (부트스트랩)
    CONTINUOUS   // 매 작업 후 실행
}
