package io.soltemex.governor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state of the suspend requestRuntimeFix: spilled locals, the last result and the resume label.
internal class RequestRuntimeFixContinuation(
    private val governor: ConversationalGovernor,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var inputMap: Any? = null
    var token: Any? = null

    var url: Any? = null

    var key: Any? = null

    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells requestRuntimeFix this is a resume, so it reuses these fields and
        // ignores the seven null arguments.
        label = label or Int.MIN_VALUE
        return governor.requestRuntimeFix(null, null, null, null, null, null, null, this)
    }
}
