/*
 * Resumable frame for the owner's runPlanPhase: seven object slots and one Boolean keep values
 * across suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.soltemex.governor.aia

// Continuation frame of AiaDocumentEditor.runPlanPhase

internal class PipelineContinuation : kotlin.coroutines.jvm.internal.ContinuationImpl {
  private val owner: AiaDocumentEditor

  constructor(owner: AiaDocumentEditor, completion: kotlin.coroutines.Continuation<kotlin.Any?>?) : super(completion) {
    this.owner = owner
  }
  var spill1: Any? = null
  var spill2: Any? = null
  var spill3: Any? = null
  var spill4: Any? = null
  var spill5: Any? = null
  var spill6: Any? = null
  var spill7: Any? = null
  var flag: Boolean = false
  var result: Any? = null
  var labelBits: Int = 0
  override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    labelBits = labelBits or Integer.MIN_VALUE
    // The four nulls and two false flags are placeholders; runPlanPhase has to take its real
    // values from this frame.
    return owner.runPlanPhase(null, null, null, null, false, false, this)
  }
}
