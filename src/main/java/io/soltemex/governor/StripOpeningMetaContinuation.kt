/*
 * Holds the saved input, sentence list and kept list for a suspended stripOpeningMeta call. On
 * resume it records the result, sets label's top bit and calls stripOpeningMeta again with itself.
 */
package io.soltemex.governor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * stripOpeningMeta 재개용 continuation.
 */
internal class StripOpeningMetaContinuation(
    private val governor: ConversationalGovernor,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var input: String? = null
    var sentences: List<String>? = null
    var kept: MutableList<String>? = null
    var result: Any? = null
    var label = 0
    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return governor.stripOpeningMeta(null, null, null, this)
    }
}
