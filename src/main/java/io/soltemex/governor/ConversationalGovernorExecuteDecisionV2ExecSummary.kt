/*
 * Maps a turn execution to its summary, cut to the first 200 characters.
 */
package io.soltemex.governor

private object ConversationalGovernorExecuteDecisionV2ExecSummary : (TurnExecution) -> CharSequence {
    override fun invoke(e: TurnExecution): CharSequence {
        return e.summary.take(200)
    }
}
