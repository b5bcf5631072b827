package io.soltemex.dacs

/**
 * Vote - 페르소나 투표 결과
 */
enum class Vote {
    APPROVE,   // 찬성
    REJECT,    // 반대
    /**
     * ABSTAIN marks a persona that could not judge either way.
     */
    ABSTAIN    // 기권
}
