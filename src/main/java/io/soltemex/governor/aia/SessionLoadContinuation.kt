/*
 * Resumable frame for the owner's loadPageSource: three object slots keep values across a
 * suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.soltemex.governor.aia

// Continuation frame of AiaDocumentEditor.loadPageSource

internal class SessionLoadContinuation : kotlin.coroutines.jvm.internal.ContinuationImpl {
  private val owner: AiaDocumentEditor

  constructor(owner: AiaDocumentEditor, completion: kotlin.coroutines.Continuation<kotlin.Any?>?) : super(completion) {
    this.owner = owner
  }
  var spill1: Any? = null
  var spill2: Any? = null
  var spill3: Any? = null
  var result: Any? = null
  var labelBits: Int = 0
  override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    // Only the sign bit is added; the lower bits of labelBits are kept as they were.
    labelBits = labelBits or Integer.MIN_VALUE
    return owner.loadPageSource(null, null, this)
  }
}
