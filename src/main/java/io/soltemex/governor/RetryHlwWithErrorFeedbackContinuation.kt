package io.soltemex.governor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state of the suspend retryHlwWithErrorFeedback: spilled locals, the last result and the resume label.
internal class RetryHlwWithErrorFeedbackContinuation(
    private val governor: ConversationalGovernor,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var input: Any? = null
    var reply: Any? = null
    var workflow: Any? = null
    var session: Any? = null
    var prompt: Any? = null
    var history: Any? = null
    var draft: Any? = null

    var startedAt: Any? = null
    var feedback: Any? = null
    var attempt: Any? = null
    var startedAt2: Long = 0L

    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit flags a resume; retryHlwWithErrorFeedback then restores feedback, attempt
        // and the other locals from these fields instead of the null arguments.
        label = label or Int.MIN_VALUE
        return governor.retryHlwWithErrorFeedback(null, null, null, null, null, this)
    }
}
