package io.soltemex.governor

/** Polls the listener for a pending user intervention. */
private class PendingInterventionPoller(private val listener: EventListener) : () -> PendingIntervention2? {
    /**
     * Each invocation queries the listener anew; null is passed through unchanged.
     */
    override operator fun invoke(): PendingIntervention2? = listener.checkPendingIntervention()
}
