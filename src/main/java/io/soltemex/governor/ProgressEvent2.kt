package io.soltemex.governor

/**
 * 진행 이벤트.
 *
 * 단계와 선택적인 세부 사항, 단계 번호, 전체 단계 수를 담는다.
 */
data class ProgressEvent2(
    val phase: BuildEventType,
    val detail: String? = null,
    val stepIndex: Int? = null,
    val totalSteps: Int? = null
) {
    /**
     * Prints the name ProgressEvent, without the 2.
     */
    override fun toString(): String =
        "ProgressEvent(phase=$phase, detail=$detail, stepIndex=$stepIndex, totalSteps=$totalSteps)"
}

/** The name the progress listeners use for [ProgressEvent2]. */
typealias ProgressEvent = ProgressEvent2
