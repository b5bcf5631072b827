package io.soltemex.dacs

import io.soltemex.governor.Spec

/**
 * DACS 페르소나 인터페이스
 */
interface Persona {
    /**
     * Each implementation fixes its kind; LlmReviewer always reports REVIEWER.
     */
    val type: PersonaType

    /**
     * Spec과 상황(context)을 보고 판단합니다.
     */
    suspend fun evaluate(spec: Spec, context: String?): PersonaOpinion
}
