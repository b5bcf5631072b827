package io.soltemex.governor

import kotlinx.coroutines.CoroutineScope

/**
 * [ConversationalGovernor.startSpeculativeTidy] 의 백그라운드 work 본체.
 */
internal suspend fun CoroutineScope.runSuspend(
    governor: ConversationalGovernor,
    text: String,
    session: ChatSession
): String = governor.speculativeTidy(text, session)
