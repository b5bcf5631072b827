/*
 * Holds the suspended state of AiaDocumentEditor.runContent in nine object slots, two int slots,
 * the last result and a label. Each resumption stores the result, sets label's sign bit and
 * re-enters runContent with null and false arguments plus this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.soltemex.governor.aia

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RegenerateContinuation(
    val editor: AiaDocumentEditor,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var `L$0`: Any? = null
    var `L$1`: Any? = null
    var `L$2`: Any? = null
    var `L$3`: Any? = null
    var `L$4`: Any? = null
    var `L$5`: Any? = null
    var `L$6`: Any? = null
    var `L$7`: Any? = null
    var `L$8`: Any? = null
    var `I$0`: Int = 0
    var `I$1`: Int = 0
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result; this.label = this.label or Int.MIN_VALUE
        return editor.runContent(null, null, null, null, false, this)
    }
}
