package io.soltemex.governor

/**
 * The action a DACS vote judges: its name and what it does (the spec of a DACSRequest).
 */
data class Spec(
    val name: String,
    val description: String = ""
)

/** The name Decider gives [Spec]. */
typealias DacsEvaluationRequest = Spec
