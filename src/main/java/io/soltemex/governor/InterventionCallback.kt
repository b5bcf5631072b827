package io.soltemex.governor

/**
 * 실행 중 개입 콜백
 *
 * null 반환 → 정상 진행
 * PendingIntervention 반환 → 대기 중인 개입 있음
 */
fun interface InterventionCallback {
    /**
     * 보류 중인 개입이 있는지 폴링
     * @return PendingIntervention if a user request is waiting, null otherwise
     */
    fun checkPendingIntervention(): PendingIntervention?
}
