package io.soltemex.governor

/**
 * Step 출처 유형
 */
enum class StepSource {
    /**
     * Declaration order sets ordinal and compareTo, so add new values last.
     */
    AGENT_LOOP,
    HLW
}
