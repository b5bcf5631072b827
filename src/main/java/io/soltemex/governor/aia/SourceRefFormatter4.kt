/*
 * Formats a source line: id, title up to 90 characters, and a one-line excerpt up to cap.
 */
package io.soltemex.governor.aia

internal class SourceRefFormatter4(private val cap: Int) :
    (SourceRef) -> CharSequence {
    override fun invoke(it: SourceRef) = "[${it.id}] ${it.title.take(90)} — ${it.excerpt!!.take(cap).replace("\n", " ")}"
}
