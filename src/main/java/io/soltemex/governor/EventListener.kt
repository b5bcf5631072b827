package io.soltemex.governor

/**
 * 이벤트 리스너
 */
interface EventListener {
    /** 대기 중인 개입을 확인한다. 없으면 null. */
    fun checkPendingIntervention(): PendingIntervention2?
}
