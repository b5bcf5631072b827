package io.soltemex.governor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state of the suspend rememberIfOnlySaid: spilled locals, the last result and the resume label.
internal class RememberIfOnlySaidContinuation(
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
    var startedAt: Long = 0L

    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks a resumed call, so rememberIfOnlySaid reuses this object instead of
        // allocating a new one. The null and 0L arguments carry nothing; its state comes from
        // these fields.
        label = label or Int.MIN_VALUE
        return governor.rememberIfOnlySaid(null, null, 0L, this)
    }
}
