package io.soltemex.hlw.store

/**
 * ScheduleEditionGate — 워크플로 스케줄 허용 단일 게이트
 *
 * 기본값은 "허용"이며, 정책에 따라 교체할 수 있다.
 */
object ScheduleEditionGate {

    /**
     * 현재 정책의 결과 — "워크플로 스케줄이 허용되는가?"
     *
     * 기본값은 true.
     */
    @Volatile
    var workflowScheduleAllowed: () -> Boolean = { true }
}
