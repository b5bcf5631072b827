package io.soltemex.governor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state of the suspend repairForeignScript: spilled locals, the last result and the resume label.
internal class RepairForeignScriptContinuation(
    private val governor: ConversationalGovernor,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var input: Any? = null
    var reply: Any? = null
    var workflow: Any? = null
    var session: Any? = null
    var prompt: Any? = null
    var history: Any? = null

    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags a resume so repairForeignScript continues from label using the spilled fields; the
        // null arguments are not its inputs here.
        label = label or Int.MIN_VALUE
        return governor.repairForeignScript(null, null, null, this)
    }
}
