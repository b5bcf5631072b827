package io.soltemex.governor

/**
 * 보류 중인 개입
 */
data class PendingIntervention2(
    val message: String,
    val type: InterventionKind? = null
) {
    /**
     * Prints the name without the trailing 2, unlike the generated toString.
     */
    override fun toString(): String = "PendingIntervention(message=$message, type=$type)"
}

/** The name the intervention callbacks use for [PendingIntervention2]. */
typealias PendingIntervention = PendingIntervention2
