/*
 * Declares a one-method callback that is invoked with each ProgressEvent2 of a turn.
 */
package io.soltemex.governor

/** Receives the progress events of a running turn (the B-side form of [GovernorProgressListener]). */
fun interface ResultCallback2 {
    fun onResult(event: ProgressEvent2)
}
