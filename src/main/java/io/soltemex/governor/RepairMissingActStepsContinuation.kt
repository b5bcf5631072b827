package io.soltemex.governor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state of the suspend repairMissingActSteps: spilled locals, the last result and the resume label.
internal class RepairMissingActStepsContinuation(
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

    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit makes repairMissingActSteps treat this as a resume and read its
        // locals back from these fields rather than from the null arguments.
        label = label or Int.MIN_VALUE
        return governor.repairMissingActSteps(null, null, null, this)
    }
}
