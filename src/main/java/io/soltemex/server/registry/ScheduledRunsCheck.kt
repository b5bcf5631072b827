package io.soltemex.server.registry

/** Scheduled-runs quota check via TierLimits; true when allowed. */
internal object ScheduledRunsCheck : () -> Boolean {
    /**
     * Reduces the quota result to a boolean; only the allowed state is kept.
     */
    override fun invoke(): Boolean = io.soltemex.server.quota.TierLimits.checkScheduledRuns().allowed
}
