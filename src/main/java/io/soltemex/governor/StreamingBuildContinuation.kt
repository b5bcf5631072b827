/*
 * Holds the saved process, builder, result and label for a suspended streamingBuild call.
 * invokeSuspend stores the resumed value, sets the top bit of label, and calls streamingBuild
 * again with itself and null or 0L for the other arguments.
 */
package io.soltemex.governor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * streamingBuild 재개용 continuation.
 */
internal class StreamingBuildContinuation(
    private val governor: ConversationalGovernor,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var process: Process? = null
    var builder: StringBuilder? = null
    var result: Any? = null
    var label = 0
    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return governor.streamingBuild(null, null, 0L, null, this)
    }
}
