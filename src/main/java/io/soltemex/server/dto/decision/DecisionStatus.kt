package io.soltemex.server.dto.decision

import kotlinx.serialization.Serializable

/**
 * Decision 결과 상태
 *
 * - APPROVED: 승인
 * - REJECTED: 거부
 * - NEEDS_REVISION: 수정 필요
 * - PENDING_APPROVAL: 승인 대기
 */
@Serializable
enum class DecisionStatus {
    /**
     * Serialized by constant name, so renaming one changes the wire value.
     */
    APPROVED,
    REJECTED,
    NEEDS_REVISION,
    PENDING_APPROVAL
}
