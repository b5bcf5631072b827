package io.soltemex.server.registry

/** Same scheduled-runs quota check as `ScheduledRunsCheck`. */
internal object ScheduledRunsCheckAgain : () -> Boolean {
    /**
     * Must stay in step with ScheduledRunsCheck; both call the same quota check.
     */
    override fun invoke(): Boolean = io.soltemex.server.quota.TierLimits.checkScheduledRuns().allowed
}
