package io.soltemex.governor

/**
 * Caps each summary at 200 characters so joined summaries stay bounded.
 */
private object ConversationalGovernorExecuteDecisionV2ExecSummary : (TurnExecution2) -> CharSequence {
    override fun invoke(e: TurnExecution2): CharSequence {
        return e.summary.take(200)
    }
}
