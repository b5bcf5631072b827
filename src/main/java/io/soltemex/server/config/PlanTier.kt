package io.soltemex.server.config

import io.soltemex.platform.crypto.JdbcMetaStore
import java.time.Duration
import java.time.Instant

/**
 * PlanTier — server-side capability tier for the desktop plan-gate.
 *
 * The tiers form a ladder FREE < T1 < T2 < T3; each carries its wire value.
 *
 * The effective tier is gated on a 3-day offline grace: beyond
 * period_end + 3d the server resolves to FREE until a new period_end is saved.
 */
enum class PlanTier(val wire: String) {
    /**
     * Declaration order is the ladder: atLeast compares ordinals, so reordering or inserting
     * entries changes which tiers include which.
     */
    FREE("free"),
    T1("tier1"),
    T2("tier2"),
    T3("tier3");

    /** True iff this tier includes [other] (FREE<T1<T2<T3 ladder). */
    fun atLeast(other: PlanTier): Boolean = this.ordinal >= other.ordinal

    /** B-side name of [atLeast]. */
    fun isAtLeast(other: PlanTier): Boolean = atLeast(other)

    companion object {
        /** Wire value -> tier; null for anything else. */
        fun fromWire(s: String?): PlanTier? = values().firstOrNull { it.wire == s }

        /** The 3-day offline grace granted past the period end. */
        private val OFFLINE_GRACE = Duration.ofDays(3)

        @Volatile private var stored: PlanTier = FREE
        @Volatile private var storedPeriodEnd: Instant? = null

        /**
         * The tier the gates treat as real now. Non-desktop installs
         * always resolve to the top tier — the plan-gate is desktop-only.
         */
        fun current(now: Instant = Instant.now()): PlanTier {
            // Outside desktop the stored tier and its grace are ignored.
            if (!isDesktop()) return T3
            return effective(stored, storedPeriodEnd, now)
        }

        /** Grace resolution: FREE tier is always free; a paid tier decays to FREE
         *  past `period_end + 3d` (or with no period_end on record). */
        internal fun effective(tier: PlanTier, periodEnd: Instant?, now: Instant): PlanTier =
            when {
                tier == FREE -> FREE
                // A paid tier with no period end on record never counts as paid.
                periodEnd == null -> FREE
                // isAfter is strict: with periodEnd at 10:00 on day 1, the tier holds through
                // 10:00 on day 4 exactly and is FREE one instant later.
                now.isAfter(periodEnd.plus(OFFLINE_GRACE)) -> FREE
                else -> tier
            }

        /** The period_end currently in force (null for FREE / never promoted). */
        fun periodEnd(): Instant? = storedPeriodEnd

        /** Load the persisted tier into memory (startup). */
        fun load(metaStore: JdbcMetaStore) {
            stored = fromWire(metaStore.getPlanTier()) ?: FREE
            // An unparseable stored period end becomes null, so a paid tier then resolves to FREE.
            storedPeriodEnd = metaStore.getPlanPeriodEnd()?.let { runCatching { Instant.parse(it) }.getOrNull() }
        }

        /** Persist + apply a promoted tier with its period_end. */
        fun save(metaStore: JdbcMetaStore, tier: PlanTier, periodEnd: Instant?) {
            // Persist first: if the store write throws, the in-memory tier is left unchanged.
            metaStore.setPlanTier(tier.wire, periodEnd?.toString())
            set(tier, periodEnd)
        }

        /** In-memory-only promotion. */
        internal fun set(tier: PlanTier, periodEnd: Instant?) {
            stored = tier
            storedPeriodEnd = periodEnd
        }

        // B-side names (PlanTier2): one stored tier for both.
        fun tierAt(now: Instant = Instant.now()): PlanTier = current(now)
        val tierExpiry: Instant? get() = storedPeriodEnd
        fun effectiveTier(tier: PlanTier, expiry: Instant?, instant: Instant): PlanTier = effective(tier, expiry, instant)
        fun loadFrom(crypto: JdbcMetaStore) = load(crypto)
        fun saveTo(crypto: JdbcMetaStore, tier: PlanTier, instant: Instant?) = save(crypto, tier, instant)
        fun applyTier(tier: PlanTier, instant: Instant?) = set(tier, instant)
    }
}

/** The B-side name of [PlanTier] (PlanTier2.kt stays out of the build). */
typealias PlanTier2 = PlanTier
