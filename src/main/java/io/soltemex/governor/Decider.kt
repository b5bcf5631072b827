package io.soltemex.governor

/**
 * Named decision step that turns a request into a governor outcome.
 */
interface Decider {
    fun name(): String

    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend fun decide(
        request: GovernorRequest2,
        dacsRequest: DacsEvaluationRequest,
    ): GovernorOutcome
}
