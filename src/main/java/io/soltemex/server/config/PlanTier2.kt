/*
 * Defines ordered plan tiers, each with a wire string, and keeps one process-wide tier and expiry
 * in the companion. loadFrom, saveTo and applyTier set that state, and tierAt reports the tier in
 * force.
 */
package io.soltemex.server.config

import io.soltemex.platform.crypto.CryptoKey
import java.time.Duration
import java.time.Instant

/**
 * 플랜 티어.
 *
 * 각 티어는 저장/전달용 와이어 문자열을 가진다.
 */
enum class PlanTier2 (
    val wire: String,
) {
    FREE("free"),
    T1("tier1"),
    T2("tier2"),
    T3("tier3"),
    ;

    /**
     * Compares by declaration order, FREE lowest and T3 highest, so reordering the constants
     * changes every comparison; for example, T2.isAtLeast(T1) is true.
     */
    fun isAtLeast(other: PlanTier2): Boolean {
        return this.ordinal >= other.ordinal
    }

    companion object {
        private val freeWindow: Duration = Duration.ofDays(3)
        @Volatile
        private var currentTier: PlanTier2 = FREE
        @Volatile
        var tierExpiry: Instant? = null
            private set

        fun fromWire(s: String?): PlanTier2? {
            return PlanTier2.values().find { it.wire == s }
        }

        fun tierAt(instant: Instant = Instant.now()): PlanTier2 {
            if (!isDesktop()) {
                return T3
            }
            return effectiveTier(currentTier, tierExpiry, instant)
        }

        /**
         * A paid tier lasts three days past its expiry: T2 expiring at noon stays T2 until noon
         * three days later and is FREE one instant after. A null expiry makes a paid tier FREE.
         */
        fun effectiveTier(tier: PlanTier2, expiry: Instant?, instant: Instant): PlanTier2 {
            if (tier == FREE) {
                return FREE
            }
            if (expiry == null) {
                return FREE
            }
            // 만료 시각에서 freeWindow 가 지나면 FREE 로 떨어진다
            if (instant.isAfter(expiry.plus(freeWindow))) {
                return FREE
            }
            return tier
        }

        fun applyTier(tier: PlanTier2, instant: Instant?) {
            currentTier = tier
            tierExpiry = instant
        }

        fun loadFrom(crypto: CryptoKey) {
            // An unknown wire string becomes FREE, and an unparseable expiry becomes null, which
            // effectiveTier also treats as FREE.
            val tier = fromWire(crypto.readPlanTier()) ?: FREE
            currentTier = tier
            tierExpiry = crypto.readPlanExpiry()?.let {
                runCatching {
                    Instant.parse(it)
                }.getOrNull()
            }
        }

        fun saveTo(crypto: CryptoKey, tier: PlanTier2, instant: Instant?) {
            crypto.writePlan(tier.wire, instant?.toString())
            applyTier(tier, instant)
        }
    }
}
