package io.soltemex.governor

/** 워크플로우 조회 결과의 워크플로우 이름 요약 포매터. */
internal object WorkflowNameFormatter : (PendingWorkflowDelete) -> CharSequence {
    /**
     * Shows only the last 8 id characters; ids shorter than that appear whole.
     */
    override fun invoke(pending: PendingWorkflowDelete): CharSequence = "**${pending.name}** (`${pending.workflowId.takeLast(8)}`)"
}
