package io.soltemex.governor

/**
 * 대기 중인 워크플로우 삭제 정보.
 */
data class PendingWorkflowDelete(
    val workflowId: String,
    val name: String
)
