package io.soltemex.dacs

/**
 * 페르소나 의견
 *
 * 각 페르소나가 Spec 또는 상황을 보고 제출하는 판단.
 */
data class PersonaOpinion(
    val persona: PersonaType,
    val vote: Vote,
    val summary: String,
    val concerns: List<String> = emptyList()
)
