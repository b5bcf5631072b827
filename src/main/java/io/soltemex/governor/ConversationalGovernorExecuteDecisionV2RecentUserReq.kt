/*
 * Prefixes a message's content with a Korean user label for prompt text.
 */
package io.soltemex.governor

private object ConversationalGovernorExecuteDecisionV2RecentUserReq : (ConversationMessage) -> CharSequence {
    override fun invoke(it: ConversationMessage): CharSequence {
        return "사용자: ${it.content}"
    }
}
