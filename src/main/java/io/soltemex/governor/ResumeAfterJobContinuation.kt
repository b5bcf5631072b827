package io.soltemex.governor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state of the suspend resumeAfterJob: a spilled local, the last result and the resume label.
internal class ResumeAfterJobContinuation(
    private val governor: ConversationalGovernor,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var input: Any? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // Marks a resume so resumeAfterJob picks up input and label from this object, not from the
        // null arguments.
        return governor.resumeAfterJob(null, null, null, null, null, this)
    }
}
