package io.soltemex.gate

import java.time.Instant

/**
 * 🚪 Gate 검사 결과
 *
 * Gate 통과 여부만 표현합니다.
 * 판단 근거는 포함하지 않습니다.
 */
sealed class GateResult {
    abstract val gateId: String
    /**
     * Defaults to construction time in both subclasses, so otherwise identical results usually
     * differ under data-class equality.
     */
    abstract val checkedAt: Instant

    /**
     * 통과
     */
    data class Allow(
        override val gateId: String,
        override val checkedAt: Instant = Instant.now()
    ) : GateResult()

    /**
     * 거부
     */
    data class Deny(
        override val gateId: String,
        val code: String,
        override val checkedAt: Instant = Instant.now()
    ) : GateResult()

    /**
     * Exactly one of these holds, since Allow and Deny are the only subclasses.
     */
    fun isAllow(): Boolean = this is Allow
    fun isDeny(): Boolean = this is Deny
}
