/*
 * Resumable frame for the owner's research: fifteen object slots and three Int slots keep values
 * across suspensions, and invokeSuspend stores the incoming result and re-enters research with
 * this frame.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.soltemex.governor.aia

// Continuation frame of AiaDocumentEditor.research

internal class ExecuteResearchContinuation : kotlin.coroutines.jvm.internal.ContinuationImpl {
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
  var spill8: Any? = null
  var spill9: Any? = null
  var spill10: Any? = null
  var spill11: Any? = null
  var spill12: Any? = null
  var spill13: Any? = null
  var spill14: Any? = null
  var spill15: Any? = null
  /**
   * The Int slots hold primitive values apart from the object slots, so they are stored without
   * boxing.
   */
  var spillInt1: Int = 0
  var spillInt2: Int = 0
  var spillInt3: Int = 0
  var result: Any? = null
  var labelBits: Int = 0
  override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    // Both arguments are null, so research has to take what it needs from this frame.
    labelBits = labelBits or Integer.MIN_VALUE
    return owner.research(null, null, this)
  }
}
