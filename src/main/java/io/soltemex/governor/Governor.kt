package io.soltemex.governor

/**
 * createBlueprint may suspend and may return null instead of a result.
 */
interface Governor {
    val id: String

    /**
     * Creates a blueprint for the request.
     */
    suspend fun createBlueprint(request: GovernorRequest, spec: Spec): GovernorResult?
}
