package io.soltemex.governor

import io.soltemex.blueprint.Blueprint

/**
 * Governor 실행 결과
 */
sealed class GovernorResult {
    /**
     * Blueprint 생성 성공
     */
    data class BlueprintCreated(val blueprint: Blueprint) : GovernorResult()

    /**
     * 거부됨
     */
    data class Denied(val reason: String, val specId: String) : GovernorResult()

    /**
     * 실패
     */
    data class Failed(val error: String) : GovernorResult()
}
