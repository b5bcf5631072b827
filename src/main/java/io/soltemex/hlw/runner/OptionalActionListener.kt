/*
 * Wraps a nullable action listener as a plain function, and events are silently dropped when no
 * listener was given.
 */
package io.soltemex.hlw.runner

import io.soltemex.governor.ActionEvent

/** actionListener Optional 위임. */
internal class OptionalActionListener(private val listener: ((ActionEvent) -> Unit)?) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) {
        if (this.listener != null) {
            this@OptionalActionListener.listener.invoke(event)
        }
    }
}
