package io.soltemex.governor

/**
 * Step 상태
 */
enum class StepStatus {
    /**
     * Declaration order sets ordinal and compareTo, so add new values last.
     */
    RUNNING,
    SUCCESS,
    FAIL,
    WARNING,
    BACKGROUND
}

/** The B-side name of [StepStatus]. */
typealias StepStatus2 = StepStatus
