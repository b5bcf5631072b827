/*
 * Saves the session, provider, prompt, messages and earlier lines of a suspended
 * synthesizeAfterTurnLimit call. invokeSuspend stores the resumed value, ORs Int.MIN_VALUE into
 * label and calls synthesizeAfterTurnLimit again with null arguments and itself.
 */
package io.soltemex.governor

import io.soltemex.execution.impl.LlmProvider
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * synthesizeAfterTurnLimit 재개용 continuation.
 */
internal class SynthesizeAfterTurnLimitContinuation(
    private val governor: ConversationalGovernor,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var context: ChatSession? = null
    var provider: LlmProvider? = null
    var prompt: String? = null
    var messages: List<ConversationMessage>? = null
    var earlier: List<String>? = null
    var result: Any? = null
    var label = 0
    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return governor.synthesizeAfterTurnLimit(null, null, null, null, this)
    }
}
