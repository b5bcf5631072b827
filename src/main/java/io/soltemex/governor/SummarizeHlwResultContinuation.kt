/*
 * Carries only a result and a label for a suspended summarizeHlwResult call. On resume it records
 * the value, sets label's top bit and calls summarizeHlwResult again with null arguments and
 * itself.
 */
package io.soltemex.governor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * summarizeHlwResult 재개용 continuation.
 */
internal class SummarizeHlwResultContinuation(
    private val governor: ConversationalGovernor,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return governor.summarizeHlwResult(null, null, null, null, null, this)
    }
}
